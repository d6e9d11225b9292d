// Stand-in for the host program's framework (package dec): the values that a validator hands
// back and the parameters (P-values) that its caller hands in.
package dec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Info {
  public long _decId;
  public String _tipPerioada, _an, _luna, _perioada, _sumaControl, _cif, _libPath, _rootPath;
  final Map<String, Object> _valori = new TreeMap<String, Object>();
  private final Map<String, String> _valoriP = new HashMap<String, String>();

  public void setValue(String key, String val) {
    _valori.put(key, val);
  }

  public void setValue(String key, String[] val) {
    _valori.put(key, val);
  }

  public String getValue(String key) {
    Object val = _valori.get(key);
    return val instanceof String[] ? Arrays.toString((String[]) val) : (String) val;
  }

  public void initP() {
    _valoriP.clear();
  }

  public void setValueP(String key, String val) {
    _valoriP.put(key, val);
  }

  public String getValueP(String key) {
    return _valoriP.get(key);
  }
}
