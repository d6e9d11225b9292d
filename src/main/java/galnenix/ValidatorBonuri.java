/*
 * Checks one fiscal day file, a rapZ element holding bon elements, against values the master
 * declaration put in _info, and sums its receipts. The host calls initializareDocument before each
 * file, then validareStartTag for every opening tag, and finalizareDocument at the end, which
 * publishes idZ, a day summary and the warning count. When the static _con is set, ignoraZ is N
 * and no error was counted, the day is also inserted into table zile and its generated key is
 * returned as idMsj.
 */
package galnenix;

import dec.DECTag;
import dec.DECValidatorRoot;
import dec.Info;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

// Valideaza fisierul unei zile fiscale (raport Z) fata de master-ul declaratiei A4200.
public class ValidatorBonuri extends DECValidatorRoot {
  public static Connection _con = null;
  private String _idZ;
  private String _data;
  private long _nrBonuri;
  private BigDecimal _total;
  private long _cntAtentionari;

  final static int ID_RAPZ = 0;
  final static int ID_BON = 1;
  private static DECTag[] _taguri = new DECTag[] {
    new DECTag("rapZ", ID_RAPZ, 1, 1, false),
    new DECTag("bon", ID_BON, 0, Integer.MAX_VALUE, false)
  };

  private static long[] _tabelPrecedenta = new long[] {
    start(ID_RAPZ), // rapZ
    startStart(ID_RAPZ, ID_BON), // bon
    endStart(ID_BON, ID_BON) // bon
  };

  /**
   * Null yields an empty string; otherwise exactly one trailing separator is ensured, e.g. 'a/b'
   * becomes 'a/b/' where the separator is '/'.
   */
  public static String padPath(final String path) {
    if (path == null)
      return "";
    return path.endsWith(File.separator) ? path : path + File.separator;
  }

  /**
   * Strict yyyyMMdd check: non-lenient parsing rejects impossible days such as 20261131, the
   * length test rejects longer or shorter text, and null ends in the caught exception, giving
   * false.
   */
  public static boolean dataValida(final String data) {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    format.setLenient(false);
    try {
      return data.length() == 8 && format.parse(data) != null;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Resets all per-file state, so nothing from a previous day file carries into the next one's
   * checks or summary.
   */
  public void initializareDocument() {
    // A4201 pt. AMEF de tip S, A4202 pt. T, A4203 pt. celelalte
    init(_taguri, _tabelPrecedenta, "mfp:anaf:dgti:" + _tipDec.toLowerCase() + ":declaratie:v1");
    setXmlFile(_info.getValueP("xmlFileName"));
    _idZ = null;
    _data = null;
    _nrBonuri = 0;
    _total = BigDecimal.ZERO;
    _cntAtentionari = 0;
  }

  private void verificareEgal(final String atribut) {
    if (!adjustString(getAttribute(atribut)).equals(adjustString(_info.getValueP(atribut))))
      addError(1, "Z1", atribut, fillParams("Atributul @0@ (@1@) difera de cel din master (@2@)",
                                            new Object[] {atribut, getAttribute(atribut), _info.getValueP(atribut)}));
  }

  public int validareStartTag(final int index) {
    if (index == ID_RAPZ) {
      verificareEgal("nui");
      verificareEgal("cif");
      _idZ = getAttribute("idZ");
      try {
        long z = Long.parseLong(_idZ);
        // Both bounds are inclusive, so an idZ equal to minZ or maxZ passes.
        if (z < Long.parseLong(_info.getValueP("minZ")) || z > Long.parseLong(_info.getValueP("maxZ")))
          addError(1, "Z3", "idZ", fillParams("idZ=@0@ este in afara intervalului declarat", new Object[] {_idZ}));
      }
      catch (NumberFormatException ex) {
        addError(1, "Z2", "idZ", fillParams("idZ=@0@ nu este numar intreg", new Object[] {_idZ}));
      }
      _data = getAttribute("data");
      // Format is checked first, so the plain string comparisons below only run on valid 8-digit
      // dates, where text order equals date order: '20261202' sorts after '20261201'.
      if (!dataValida(_data))
        addError(1, "Z4", "data", fillParams("data=@0@ nu este o data yyyyMMdd", new Object[] {_data}));
      else if (_data.compareTo(_info.getValueP("data")) > 0)
        addError(1, "Z5", "data", fillParams("data=@0@ este dupa data declaratiei", new Object[] {_data}));
      else if (_data.compareTo(_info.getValueP("dataCertificatNUI")) < 0) {
        // The trailing 0 makes this a warning rather than an error, and it is also counted for
        // cntAtentionari.
        addError(1, "Z6", "data", fillParams("data=@0@ este inaintea datei certificatului NUI", new Object[] {_data}), 0);
        _cntAtentionari++;
      }
    }
    else {
      _nrBonuri++;
      try {
        Long.parseLong(getAttribute("nr"));
      }
      catch (NumberFormatException ex) {
        addError(1, "B1", "nr", fillParams("Bon cu nr=@0@ nenumeric", new Object[] {getAttribute("nr")}));
      }
      try {
        // RuntimeException is caught, so a missing valoare, which makes the constructor throw,
        // reports B2 as well; a negative amount is rethrown into the same catch, and no rejected
        // amount reaches the total.
        BigDecimal valoare = new BigDecimal(getAttribute("valoare"));
        if (valoare.signum() < 0)
          throw new NumberFormatException();
        _total = _total.add(valoare);
      }
      catch (RuntimeException ex) {
        addError(1, "B2", "valoare", fillParams("Bon cu valoare=@0@ invalida", new Object[] {getAttribute("valoare")}));
      }
    }
    return 0;
  }

  public int validareEndTag(final int index) {
    return 0;
  }

  public void finalizareDocument(final Info info) {
    info.setValue("idZ", _idZ);
    // The total is rounded to two decimals half-up: bons of 12.50 and 7.5 give
    // '101|20261103|2|20.00'.
    info.setValue("dateBonuri", _idZ + "|" + _data + "|" + _nrBonuri + "|" + _total.setScale(2, RoundingMode.HALF_UP));
    info.setValue("cntAtentionari", Long.toString(_cntAtentionari));
    if (_con == null || !"N".equals(_info.getValueP("ignoraZ")) || getErrors() != 0)
      return;
    // RETURN_GENERATED_KEYS lets the new row's key be read back as idMsj, the key
    // DbAccessImpl.validariFinale uses to mark a zile row with stare V.
    try (PreparedStatement ps = _con.prepareStatement(
        "insert into zile (a4200_dec_id, nui, id_z, data, tip_amef, data_certificat, nr_bonuri, total)" +
        " values (?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
      ps.setLong(1, Long.parseLong(_info.getValueP("a4200DecId")));
      ps.setString(2, _info.getValueP("nui"));
      ps.setLong(3, Long.parseLong(_idZ));
      ps.setString(4, _data);
      ps.setString(5, _info.getValueP("tipAMEF"));
      ps.setString(6, _info.getValueP("dataCertificatNUI"));
      ps.setLong(7, _nrBonuri);
      ps.setBigDecimal(8, _total);
      ps.executeUpdate();
      ResultSet rs = ps.getGeneratedKeys();
      rs.next();
      info.setValue("idMsj", rs.getString(1));
    }
    catch (SQLException ex) {
      // SQL failures are rethrown unchecked, since this method declares no checked exception.
      throw new RuntimeException(ex);
    }
  }
}
