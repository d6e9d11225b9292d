// Stand-in for the host program's framework (package dec): the root of the declaration
// validators. parseDocument reads the XML with SAX, checks its structure against the tags and the
// precedence table, calls the validator back and writes the errors, one line each:
// level|type|code|place|message (level 0 a warning, 1 to 3 errors).
package dec;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class DECValidatorRoot {
  public Info _info = new Info();
  public int _option;
  public boolean _writeDB;
  public int _extractValuesFlag;
  protected String _tipDec;
  private DECTag[] _taguri;
  private long[] _tabelPrecedenta;
  private String _namespace;
  private String _xmlFile;
  private boolean _deleteXMLFile;
  private Attributes _atribute;
  private DECDbAccessRoot _db;
  private boolean _dbCerut;
  private final List<String> _erori = new ArrayList<String>();

  private static class Oprire extends SAXException {
  }

  public abstract void initializareDocument();

  public abstract int validareStartTag(int index);

  public abstract int validareEndTag(int index);

  public abstract void finalizareDocument(Info info);

  protected DECDbAccessRoot getDbAccess() {
    return null;
  }

  protected void endDeclaratie(int erori) {
  }

  public boolean suntPeServer() {
    return false;
  }

  public void init(DECTag[] taguri, long[] tabelPrecedenta, String namespace) {
    _taguri = taguri;
    _tabelPrecedenta = tabelPrecedenta;
    _namespace = namespace;
  }

  private static long cod(long tip, long tag1, long tag2) {
    return tip << 40 | tag1 << 20 | tag2;
  }

  // tag poate deschide documentul
  public static long start(int tag) {
    return cod(1, 0, tag);
  }

  // tag poate incepe imediat dupa sfarsitul lui prev
  public static long endStart(int prev, int tag) {
    return cod(2, prev, tag);
  }

  // tag poate fi primul fiu al lui parinte
  public static long startStart(int parinte, int tag) {
    return cod(3, parinte, tag);
  }

  public int parseDocument(String tipDec, String file, String errFile, int an, int luna, String tipPerioada) {
    int ret = 0;
    _erori.clear();
    _info._valori.clear();
    _info._an = Integer.toString(an);
    _info._luna = Integer.toString(luna);
    _info._tipPerioada = tipPerioada;
    _tipDec = tipDec;
    _xmlFile = file;
    _deleteXMLFile = false;
    try {
      if (Params.getProperty("urlDB") != null && !_dbCerut) {
        _dbCerut = true;
        _db = getDbAccess();
        if (_db != null)
          _db.conectare();
      }
      _writeDB = _db != null;
      initializareDocument();
      if (getErrors() == 0)
        citire();
      finalizareDocument(_info);
    }
    catch (Throwable ex) {
      ret = -3;
      addError(1, "ERRPARSE", "", ex.toString());
    }
    try {
      if (suntPeServer())
        endDeclaratie(getErrors());
    }
    catch (Throwable ex) {
      ret = -3;
      addError(1, "ERRDB", "", ex.toString());
    }
    try {
      PrintWriter out = new PrintWriter(errFile, "UTF-8");
      for (String eroare : _erori)
        out.println(eroare);
      out.close();
    }
    catch (IOException ex) {
      ret = -3;
    }
    if (_deleteXMLFile)
      new File(_xmlFile).delete();
    return ret != 0 ? ret : getErrors() == 0 ? 0 : -1;
  }

  private void citire() throws Exception {
    final Deque<Integer> stiva = new ArrayDeque<Integer>();
    final int[] nr = new int[_taguri.length];
    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    try {
      spf.newSAXParser().parse(new File(_xmlFile), new DefaultHandler() {
        int _ultim = -1;

        public void startElement(String uri, String local, String qName, Attributes atr) throws SAXException {
          int index = -1;
          for (DECTag tag : _taguri)
            if (tag._nume.equals(local) && _namespace.equals(uri))
              index = tag._index;
          if (index < 0)
            addError(1, "STRUCT", qName, "Element necunoscut: {" + uri + "}" + local);
          else {
            long c = stiva.isEmpty() ? start(index) : _ultim < 0 ? startStart(stiva.peek(), index) : endStart(_ultim, index);
            boolean permis = false;
            for (long p : _tabelPrecedenta)
              permis |= p == c;
            if (!permis)
              addError(1, "STRUCT", qName, "Element nepermis in aceasta pozitie: " + local);
            if (++nr[index] > _taguri[index]._max)
              addError(1, "STRUCT", qName, "Element repetat de prea multe ori: " + local);
          }
          stiva.push(index);
          _ultim = -1;
          if (index >= 0) {
            _atribute = atr;
            validareStartTag(index);
            if (_extractValuesFlag == 2)
              throw new Oprire();
          }
        }

        public void endElement(String uri, String local, String qName) {
          _ultim = stiva.pop();
          if (_ultim >= 0)
            validareEndTag(_ultim);
        }

        public void characters(char[] ch, int start, int len) {
          if (!stiva.isEmpty() && stiva.peek() >= 0 && !_taguri[stiva.peek()]._text && new String(ch, start, len).trim().length() > 0)
            addError(1, "STRUCT", _taguri[stiva.peek()]._nume, "Text nepermis in element");
        }
      });
    }
    catch (Oprire ex) {
      return;
    }
    for (DECTag tag : _taguri)
      if (nr[tag._index] < tag._min)
        addError(1, "STRUCT", tag._nume, "Element lipsa sau prea putine aparitii: " + tag._nume);
  }

  public String getXmlFile() {
    return _xmlFile;
  }

  public void setXmlFile(String file) {
    _xmlFile = file;
  }

  public void setDeleteXMLFile(boolean sterge) {
    _deleteXMLFile = sterge;
  }

  public Info getInfo() {
    return _info;
  }

  public String getAttribute(String nume) {
    return _atribute == null ? null : _atribute.getValue(nume);
  }

  public void addError(int tip, String cod, String loc, String mesaj) {
    addError(tip, cod, loc, mesaj, 1);
  }

  public void addError(int tip, String cod, String loc, String mesaj, int nivel) {
    _erori.add(nivel + "|" + tip + "|" + cod + "|" + loc + "|" + String.valueOf(mesaj).replace('\n', ' '));
  }

  public int getErrors() {
    int n = 0;
    for (String eroare : _erori)
      if (!eroare.startsWith("0|"))
        n++;
    return n;
  }

  public static String fillParams(String text, Object[] params) {
    for (int i = 0; i < params.length; i++)
      text = text.replace("@" + i + "@", String.valueOf(params[i]));
    return text;
  }

  public static String adjustString(String s) {
    return s == null ? "" : s.trim();
  }

  // adauga erorile unui document subordonat, ca atentionari cand atentionari e true
  public void completareEroriDocSubordonate(String errFile, int ret, boolean atentionari) {
    int n = 0;
    try {
      for (String linie : Files.readAllLines(new File(errFile).toPath(), StandardCharsets.UTF_8)) {
        String[] c = linie.split("\\|", 5);
        if (c.length < 5)
          continue;
        int nivel = atentionari ? 0 : Integer.parseInt(c[0]);
        if (nivel > 0)
          n++;
        addError(Integer.parseInt(c[1]), c[2], c[3], c[4], nivel);
      }
    }
    catch (IOException ex) {
    }
    if (ret < 0 && n == 0)
      addError(1, "ERRSUB", "", "Eroare validare document subordonat; ret=" + ret);
  }
}
