/*
 * Validates a register declaration whose single root element mReg covers a range of fiscal-day
 * report files. initializareDocument extracts the XML from the signed master file before parsing,
 * validareStartTag and validareEndTag do the work around mReg, and finalizareDocument copies its
 * values into Info outside server mode. At the end tag the day files are found, either in a ZIP or
 * as loose files beside the master, then extracted, signature-checked and each handed to one
 * shared ValidatorBonuri, with repeated report ids tracked in _zPrezent. A mask with two bits per
 * case, held in _tratareErori, is set first for the master and then for the days, and decides
 * whether each signature or extraction problem is tolerated. A non-null _dbObj marks server mode,
 * which adds database writes, a fixed ZIP location and reflective signature checks.
 */
package galnenix.v0;

import galnenix.CustomClassLoader;
import galnenix.Semnaturi;
import galnenix.ValidatorBonuri;

import dec.DECDbAccessRoot;
import dec.DECTag;
import dec.DECValidatorRoot;
import dec.Info;
import dec.LogTrace;
import dec.Params;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ValidatorImpl extends DECValidatorRoot {
  private String _xmlFile = null;
  /**
   * Path of the signed file handed to the validator; the extracted XML is written beside it with
   * the ".x_l" suffix and kept in _xmlFile.
   */
  private String _binFile = null;
  /**
   * Created on the first end tag and reused for every later declaration and day file.
   */
  private ValidatorBonuri _validatorBonuri = null;
  private ZipInputStream _zipInputStream = null;
  /**
   * One flag per declared report, indexed by report id minus the first id, so an id seen twice in
   * one package is reported.
   */
  private boolean[] _zPrezent = null;
  public ByteArrayInputStream _certPrinc;
  public ByteArrayInputStream _certPrec;
  public String _tratareEroareSemnatura;
  private Method _mthValidareSemnatura;
  private Method _mthGetEroareTehnica;
  /**
   * Counts master and day signature or certificate problems that were let through. It is reset at
   * each mReg start tag and, when non-zero, passed to the final database checks.
   */
  private long _cntAtentionareCertificat = 0;
  /**
   * Sum of the per-day "cntAtentionari" values, added only for days recorded in the database
   * (ignoraZ "N").
   */
  public long _cntAtentionari = 0;
  /**
   * Packed error-handling levels, two bits per case, built by getTratareErori and read by
   * getNivelEroare.
   */
  private int _tratareErori;
  /**
   * Set when master extraction reported an error, so the master signature is not validated a
   * second time at the end tag.
   */
  private boolean _eroareExtragereCanonicaXMLMaster;
  public String _dataCertificatNUI;

  final static String DEC_NAMESPACE = "mfp:anaf:dgti:a4200:declaratie:v1";
  final static int ID_MREG = 0;
  private static DECTag[] _taguri = new DECTag[] {
    new DECTag("mReg", ID_MREG, 1, 1, false)
  };

  private static long[] _tabelPrecedenta = new long[] {
    start(ID_MREG), // mReg
    endStart(ID_MREG, ID_MREG) // mReg
  };

  private DbAccessImpl _dbObj = null;

  /**
   * Created once on the first document and then only re-parameterised, so its state carries over
   * between documents.
   */
  MReg _mReg = null;

  public ValidatorImpl() {
    init(_taguri, _tabelPrecedenta, DEC_NAMESPACE);
  }

  /**
   * A fresh MReg is built for the first document, while later documents reuse the object after
   * setParams. Extraction errors that begin with "*" are tolerated when case 2 of the
   * "tratareEroriMaster" mask (default "2222") is 0: the extracted XML is parsed with a warning.
   * Any other error deletes the extracted file and records ERRSIGNM. Both error paths count one
   * certificate warning.
   */
  public void initializareDocument() {
    if (_mReg == null) {
      _mReg = new MReg(this, null);
    }
    else {
      _mReg.setParams();
    }

    _binFile = getXmlFile();
    _xmlFile = _binFile + ".x_l";
    if (_dbObj != null)
      _dbObj._decId = _info._decId;

    _tratareErori = getTratareErori(Params.getProperty("tratareEroriMaster", "2222"));
    // Returns null on success, otherwise the error text. On success the parser is pointed at the
    // extracted XML and told to delete it afterwards.
    String erori = Semnaturi.getOriginalFile(_binFile, _xmlFile, null, _dbObj);

    if (erori == null) {
      _eroareExtragereCanonicaXMLMaster = false;
      setXmlFile(_xmlFile);
      setDeleteXMLFile(true);
    }
    else {
      _eroareExtragereCanonicaXMLMaster = true;
      if (getNivelEroare(2) == 0 && erori.startsWith("*")) {
        erori = erori + " Am extras in mod exceptional XML-ul pt. a prelucra declaratia de aceasta data." +
                " Daca nu remediati aceasta eroare depunerile urmatoare vor fi respinse.";
        addError(2, "ATTSIGNM", "", erori, 0);
        setXmlFile(_xmlFile);
        setDeleteXMLFile(true);
      }
      else {
        addError(2, "ERRSIGNM", "", erori, 2);
        deleteFile(new File(_xmlFile));
      }

      if (Semnaturi._erori != null)
        LogTrace.log("id=" + Long.toString(_info._decId) + ": " + Semnaturi._erori, 2);

      _cntAtentionareCertificat++;
    }
  }

  // fiecare din cele 4 cifre ale mastii (0..2) ocupa 2 biti in rezultat
  public static int getTratareErori(final String masca0) {
    final String masca;
    if (masca0 == null)
      masca = "2022";
    else
      masca = masca0;
    int mask = 0;
    int val = 0;
    for (int i = 0; i < 4; i++) {
      val = masca.charAt(i);
      val -= '0';
      if (val < 0 || val > 2)
        val = 2;

      mask |= val << (i << 1);
    }

    return mask;
  }

  /**
   * In server mode nothing is filled. Otherwise the period fields are always set, with the period
   * taken from the month. The identifying values are added only while _extractValuesFlag is 0.
   */
  public void finalizareDocument(final Info info) {
    if (_dbObj != null)
      return;
    info._tipPerioada = "L";
    info._an = adjustString(_mReg._an);
    info._luna = adjustString(_mReg._luna);
    info._perioada = adjustString(_mReg._luna);
    info._sumaControl = "0";
    if (_extractValuesFlag != 0)
      return;

    info._cif = adjustString(_mReg._cif);
    info.setValue("idM", adjustString(_mReg._idM));
    info.setValue("nrRapI", adjustString(_mReg._nrRapI));
    info.setValue("nrRapF", adjustString(_mReg._nrRapF));
    info.setValue("tip_amef", adjustString(_mReg._tip_amef));
  }

  /**
   * This is the only place _dbObj is assigned. Once it is set the validator runs in server mode,
   * as suntPeServer reports.
   */
  protected DECDbAccessRoot getDbAccess() {
    _dbObj = new DbAccessImpl();
    return _dbObj;
  }

  /**
   * Resets the certificate warning counter for each mReg, checks the tag and, when writing to the
   * database, connects using the declaration id and the AMEF type. An _extractValuesFlag of 1 is
   * advanced to 2 here.
   */
  public int validareStartTag(final int index) {
    switch (index) {
      case ID_MREG:
        _cntAtentionareCertificat = 0;
        _mReg.initialization();
        _mReg.checkTag(index);
        if (_writeDB)
          _dbObj.connectDB2(_info._decId, _option, _mReg._tip_amef);
        if (_extractValuesFlag == 1)
          _extractValuesFlag = 2;
        break;
    }
    return 0;
  }

  /**
   * Runs the whole day-file pipeline when mReg closes. Every failure exits through break, and the
   * method always returns 0, so results are reported only through addError and Info.
   */
  public int validareEndTag(final int index) {
    String[] listaXmlFilesBonuri = null;
    File file = null;
    String pathName = null;
    String mainFileName = null;
    String baseFileName = null;
    String xmlFileName = null;
    String errFileName = null;
    String zipFileName = null;
    String fisierBonuri = null;
    String prefix = null;
    boolean flagZip = false;
    int cnt = 0;
    int ret = 0;
    String tipDec = null;
    FileOutputStream fos = null;
    int len = 0;
    byte[] buffer = new byte[4096];
    int primZ = 0;
    int zCrt = 0;
    Info info = null;
    String[] dateBonuri = null;
    String[] listaIdMsj = null;
    int indZileInregBD = 0;
    long time = 0;

    switch (index) {
      case ID_MREG:
        if (_dbObj != null) {
          if (_mReg._nui_ok)
            _dbObj.scrieNUI(_mReg);
        }
        // _writeDB is tested again after verificari, which is handed this validator. In server
        // mode a missing principal certificate or NUI certificate date stops processing with
        // R1.CERTNULL.
        if (_writeDB) {
          _dbObj.verificari(_mReg, this);
          if (_writeDB) {
            if (_certPrinc == null || _dataCertificatNUI == null) {
              addError(1, "R1.CERTNULL", "", fillParams("Eroare certificat digital principal null sau data certificat NUI pt. AMEF cu NUI=@0@", new Object[] {_mReg._nui}), 3);
              break;
            }
          }
          if (_dataCertificatNUI == null)
            _dataCertificatNUI = "20180524";
        }
        else
          _dataCertificatNUI = "20180524";
        _mReg.aggregation(index);
        if (_writeDB)
          _dbObj.insertMReg(_mReg);
        if (_writeDB)
          _dbObj.insertMRegCon2(_mReg);
        // Any error so far, including ones from aggregation or verificari, ends processing. In
        // server mode the master file is also deleted.
        if (getErrors() != 0) {
          if (_dbObj != null)
            deleteFile(new File(_binFile));
          break;
        }

        prefix = "";
        time = System.currentTimeMillis();

        // Server mode reads the ZIP from sursaZipPath, in a subfolder named by the last two digits
        // of the declaration id padded to two characters. Id 12305 gives subfolder "05" and file
        // "12305.zip". Extracted day files go to tmpXmlA4200.
        if (_dbObj != null) {
          zipFileName =
              ValidatorBonuri.padPath(ValidatorBonuri.padPath(Params.getProperty("sursaZipPath")) +
                      (_info._decId % 100 < 10 ? "0" : "") + Long.toString(_info._decId % 100)) +
              Long.toString(_info._decId) + ".zip";
          pathName = ValidatorBonuri.padPath(Params.getProperty("tmpXmlA4200"));
          flagZip = true;
          if (initializareValidareSemnatura(_info._libPath, _info._rootPath) < 0)
            break;

          int level;
          // If master extraction failed, the master signature is not checked again. Otherwise a
          // technical failure (level < 0) stops processing when mask case 1 is non-zero, and an
          // invalid signature (level 0) stops it when case 0 is non-zero.
          if (!_eroareExtragereCanonicaXMLMaster) { // altfel deja e facuta
            level = validareSemnatura(_binFile, true);
            if (level < 0 && getNivelEroare(1) > 0 ||
                level == 0 && getNivelEroare(0) > 0) {
              break;
            }
          }
          deleteFile(new File(_binFile));
          // Sized for every declared day, but filled only for days recorded in the database.
          // indZileInregBD counts them, and the array is trimmed to that count before the final
          // checks.
          listaIdMsj = new String[(int)_mReg._nrRapoarte];
          indZileInregBD = 0;
        }
        else {
          // Local mode searches the master's folder. Listing it with the filter also fills the
          // filter's counters and chosen ZIP name, which decide the source. A single DUKIntegrator
          // ZIP comes first. Next come all listed files when their count equals the declared days.
          // Next come only the files starting with the NUI when those match the count. Last comes
          // the single ZIP. Otherwise R1.1 is reported.
          dateBonuri = new String[(int)_mReg._nrRapoarte];
          file = new File(_binFile);
          pathName = ValidatorBonuri.padPath(file.getParent());
          mainFileName = file.getName();
          FiltruFisiere filtru = new FiltruFisiere(_mReg._nui, mainFileName);
          listaXmlFilesBonuri = new File(file.getParent()).list(filtru);
          if (filtru._nrZIPStartDUKIntegrator == 1) {
            zipFileName = pathName + filtru._zipFile;
            prefix = "__A4200__DUKIntegrator__";
            flagZip = true;
          }
          else if (listaXmlFilesBonuri.length == _mReg._nrRapoarte) {
            Arrays.sort(listaXmlFilesBonuri);
            flagZip = false;
          }
          else if (filtru._nrFilesStartNUI == _mReg._nrRapoarte) {
            cnt = 0;
            // Moves the NUI-prefixed names to the front in place, then truncates the array to
            // them.
            for (int i = 0; i < listaXmlFilesBonuri.length; i++) {
              if (listaXmlFilesBonuri[i].startsWith(_mReg._nui))
                listaXmlFilesBonuri[cnt++] = listaXmlFilesBonuri[i];
            }
            listaXmlFilesBonuri = Arrays.copyOf(listaXmlFilesBonuri, cnt);
            Arrays.sort(listaXmlFilesBonuri);
            flagZip = false;
          }
          else if (filtru._nrZIP == 1 || filtru._nrZIPStartNUI == 1) {
            zipFileName = pathName + filtru._zipFile;
            flagZip = true;
          }
          else {
            addError(1, "R1.1", "",
                     fillParams("Numarul de zile fiscale declarate (@0@) este diferit de numarul de fisiere de tip zi fiscala gasite (@1@)",
                                new Object[] {Long.toString(_mReg._nrRapoarte),
                                Long.toString(listaXmlFilesBonuri.length)}));
            break;
          }
        }

        // From here the days use the "tratareEroriZileFiscale" mask (default "2022") instead of
        // the master mask. A non-null _tratareEroareSemnatura overrides both.
        _tratareErori =
            getTratareErori(Params.getProperty("tratareEroriZileFiscale",
                                               "2022"));

        if (_tratareEroareSemnatura != null)
          _tratareErori = getTratareErori(_tratareEroareSemnatura);

        if (_validatorBonuri == null) {
          _validatorBonuri = new ValidatorBonuri();
          if (_dbObj != null)
            ValidatorBonuri._con = _dbObj.getConnection();
        }
        // The shared ValidatorBonuri parameters are set for this declaration before any day is
        // parsed, and the xmlFileName and ignoraZ values are updated for each day.
        _validatorBonuri._info.initP();
        _validatorBonuri._info.setValueP("nui", _mReg._nui);
        _validatorBonuri._info.setValueP("minZ", _mReg._nrRapI);
        _validatorBonuri._info.setValueP("maxZ", _mReg._nrRapF);
        _validatorBonuri._info.setValueP("cif", _mReg._cif);
        _validatorBonuri._info.setValueP("data", _mReg._idData);
        _validatorBonuri._info.setValueP("tipAMEF", _mReg._tip_amef);
        _validatorBonuri._info.setValueP("dataCertificatNUI", _dataCertificatNUI);

        // AMEF type "S" selects A4201 and "T" selects A4202. Any other value, including an empty
        // one, selects A4203.
        if (_mReg._tip_amef.equals("S"))
          tipDec = "A4201";
        else if (_mReg._tip_amef.equals("T"))
          tipDec = "A4202";
        else
          tipDec = "A4203";

        if (flagZip) {
          try {
            _zipInputStream =
                new ZipInputStream(new FileInputStream(zipFileName));
          }
          catch (Throwable ex) {
            addError(1, "R1.ZIP", "", fillParams("Eroare deschidere fisier ZIP (probabil ZIP inexistent sau corupt)", new Object[] {}));
            break;
          }
        }

        cnt = 0;

        if (_dbObj != null) {
          _validatorBonuri._info.setValueP("a4200DecId",
                                           Long.toString(_info._decId));
        }

        ZipEntry zipEntry = null;
        _zPrezent = new boolean[(int)_mReg._nrRapoarte];
        int level = 0;
        String ignoraZ = null;
        // First declared report id. Each day's report id is offset by it to index _zPrezent; with
        // primZ 100, id 101 maps to slot 1.
        primZ = (int)_mReg._nrRapI_f;
        if (_dbObj != null)
          _dbObj.trace("etapaPregatiriA4200", System.currentTimeMillis() - time);
        // Each pass obtains one day file, either the next ZIP entry or the next listed name, and
        // validates it. The ZIP branch checks the entry count against the declaration: an extra
        // entry gives R1.2, too few give R1.3, and an exact match ends the loop.
        while (true) {
          time = System.currentTimeMillis();
          if (flagZip) {
            try {
              zipEntry = _zipInputStream.getNextEntry();
              if (cnt >= _mReg._nrRapoarte && zipEntry != null) {
                addError(1, "R1.2", "",
                         fillParams("Numarul de fisiere din arhiva ZIP depaseste numarul de zile fiscale declarate (@0@)",
                                    new Object[] {Long.toString(_mReg._nrRapoarte)}));
                break;
              }
              if (cnt < _mReg._nrRapoarte && zipEntry == null) {
                addError(1, "R1.3", "",
                         fillParams("Numarul de fisiere din arhiva ZIP (@1@) este mai mic decat numarul de zile fiscale declarate (@0@)",
                                    new Object[] {Long.toString(_mReg._nrRapoarte),
                                    Long.toString(cnt)}));
                break;
              }
              if (cnt >= _mReg._nrRapoarte && zipEntry == null)
                break;

              fisierBonuri = zipEntry.getName();
              // numai numele fisierului, fara componente de cale din arhiva
              baseFileName = pathName + prefix + new File(zipEntry.getName()).getName() + ".p_b";
              fos =
                  new FileOutputStream(new File(baseFileName));
              // Copies the current entry's bytes in 4096-byte chunks until the entry is exhausted.
              while ( (len = _zipInputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
              }

              fos.close();
              cnt++;
            }
            catch (IOException ex) {
              addError(1, "R1.EXTZIP", "",
                       fillParams("Eroare citire fisier ZIP (@0@): @1@",
                                  new Object[] {zipFileName, ex.toString()}), 3);
              try {
                if (fos != null)
                  fos.close();
              }
              catch (IOException ex1) {
              }
              break;
            }
          }
          else {
            if (cnt >= listaXmlFilesBonuri.length)
              break;

            baseFileName = pathName + listaXmlFilesBonuri[cnt];
            fisierBonuri = listaXmlFilesBonuri[cnt];
            cnt++;
          }

          // For base "x.p_b", the XML is "x.p_b.x_l" and ValidatorBonuri writes its errors to
          // "x.p_b.x_l.err.txt".
          xmlFileName = baseFileName + ".x_l";
          errFileName = xmlFileName + ".err.txt";
          _validatorBonuri._info.setValueP("xmlFileName", xmlFileName);
          if (_dbObj != null)
            _dbObj.trace("etapaExtrageDinZIP", System.currentTimeMillis() - time);

          String erori = Semnaturi.getOriginalFile(baseFileName, xmlFileName,
              fisierBonuri, _dbObj);
          time = System.currentTimeMillis();
          // An extraction error without the "*" prefix skips this day entirely. Its level comes
          // from case 3 of the mask, and the extracted and ZIP-derived files are removed.
          if (erori != null && !erori.startsWith("*")) {
            level = getNivelAtentionareSauEroare(3);
            addError(2, "ERRSIGND", "", erori, level);
            deleteFile(new File(xmlFileName));
            if (flagZip)
              deleteFile(new File(baseFileName));
            if (Semnaturi._erori != null)
              LogTrace.log("id=" + Long.toString(_info._decId) + ": " +
                           Semnaturi._erori, 2);
          }
          else {
            level = 0;
            // A "*" extraction error still lets the day be parsed. Case 2 of the mask decides
            // whether its reports go to the database ("N" when 0) or are ignored ("D"), and which
            // advice is appended.
            if (erori != null) {
              level = getNivelAtentionareSauEroare(2);
              int level1 = getNivelEroare(2);
              if (level1 == 0) {
                ignoraZ = "N";
                erori = erori +
                    " Am extras in mod exceptional XML-ul pt. a prelucra declaratia de aceasta data." +
                    " Daca nu remediati aceasta eroare depunerile urmatoare vor fi respinse.";
              }
              else if (level1 == 1) {
                erori = erori +
                    " Bonurile din aceasta zi fiscala nu au fost inregistrate." +
                    " Dupa remedierea erorii va rugam sa redepuneti o declaratie A4200" +
                    " cu informatiile acestei zile fiscale";
                ignoraZ = "D";
              }
              else {
                erori = erori +
                    " Dupa remedierea erorii va rugam sa redepuneti declaratia A4200.";
                ignoraZ = "D";
              }
              addError(2, "ERRSIGND", "", erori, level);
              _cntAtentionareCertificat++;
            }
            else if (_dbObj != null) {
              level = validareSemnatura(baseFileName, false);
              time = System.currentTimeMillis();
              if (level < 0)        // eroare tehnica
                level = getNivelEroare(1);
              else if (level == 0) // semnatura incorecta
                level = getNivelEroare(0);
              else
                level = 0; // semnatura este corecta
              if (level == 0)
                ignoraZ = "N";
              else
                ignoraZ = "D";
            }
            // Any error recorded so far in the document, not only for this day, marks this day as
            // ignored.
            if (getErrors() != 0)
              ignoraZ = "D";

            _validatorBonuri._info.setValueP("ignoraZ", ignoraZ);
            if (_dbObj != null)
              _dbObj.trace("etapaPreValidare",
                           System.currentTimeMillis() - time);
            // The day is parsed against the master file, with year and month taken from mReg. Its
            // errors are merged from errFileName, which is then deleted. A return of -3 or lower
            // aborts the whole package.
            ret =
                _validatorBonuri.parseDocument(tipDec, _binFile, errFileName,
                                               (int) _mReg._an_f, (int) _mReg._luna_f, "L");

            time = System.currentTimeMillis();
            info = _validatorBonuri.getInfo();
            completareEroriDocSubordonate(errFileName, ret, false);
            deleteFile(new File(errFileName));
            if (ret <= -3) {
              addError(1, "R1.DOCSEC", "", fillParams("Eroare grava validare documente secundare; ret=@0@", new Object[] {Long.toString(ret)}), 3);
              deleteFile(new File(xmlFileName));
              if (flagZip)
                deleteFile(new File(baseFileName));
              break;
            }

            // With no errors in the document, a day is recorded. Locally its receipt data goes to
            // slot cnt - 1, because cnt was already advanced for this day. In server mode the
            // message id and warning count are kept only for days marked "N".
            if (getErrors() == 0) {
              if (_dbObj == null) // pe teste
                dateBonuri[cnt - 1] = info.getValue("dateBonuri");
              else if (_validatorBonuri._info.getValueP("ignoraZ").equals("N")) {
                listaIdMsj[indZileInregBD++] = info.getValue("idMsj");
                _cntAtentionari += Long.parseLong(info.getValue("cntAtentionari"));
              }
              try {
                // With primZ 100 and three declared days, idZ 101 sets slot 1. A second 101 gives
                // R1.4, and ids outside 100..102 are not tracked. A non-numeric idZ gives R1.5.
                zCrt = Integer.parseInt(info.getValue("idZ")) - primZ;
                if (zCrt >= 0 && zCrt < _mReg._nrRapoarte) {
                  if (_zPrezent[zCrt])
                   addError(1, "R1.4", "", fillParams("Fisierul de bonuri '@0@' contine raportul Z cu id=@1@, care a mai fost declarat in acest pachet", new Object[] {fisierBonuri, info.getValue("idZ")}));
                  else
                    _zPrezent[zCrt] = true;
                }
              }
              catch (Throwable ex) {
                addError(1, "R1.5", "", fillParams("Eroare in fisierul de bonuri '@0@': id raport Z (@1@) nenumeric", new Object[] {fisierBonuri, info.getValue("idZ")}));
              }
            }
          }

          // Temporary files of the day are removed on every path that reaches here. Files from the
          // ZIP are removed, while loose local files stay.
          deleteFile(new File(xmlFileName));
          if (flagZip)
            deleteFile(new File(baseFileName));
          if (_dbObj != null)
            _dbObj.trace("etapaPostValidare",
                         System.currentTimeMillis() - time);
        } // while (true)

        time = System.currentTimeMillis();
        // Closes the ZIP and records its name in Info. In the loose-file mode the short and full
        // file lists are recorded instead, with an empty ZIP name.
        if (flagZip) {
          try {
            _zipInputStream.closeEntry();
            _zipInputStream.close();

            _info.setValue("zipFileName", zipFileName);
          }
          catch (IOException ex) {
            addError(1, "R1.CLOZIP", "", fillParams("Eroare inchidere fisier ZIP (@0@): @1@", new Object[] {zipFileName, ex.toString()}), 3);
            try {
              _zipInputStream.close();
            }
            catch (IOException ex1) {
            }
          }
        }
        else {
          _info.setValue("zipFileName", "");

          // pentru testare local
          _info.setValue("fileNameList", listaXmlFilesBonuri);
          String[] listaFileNames = new String[listaXmlFilesBonuri.length];
          for (int i = 0; i < listaFileNames.length; i++) {
            listaFileNames[i] = pathName + listaXmlFilesBonuri[i];
          }
          _info.setValue("fullFileNameList", listaFileNames);
        }
        // Both names are built as NUI_firstReport_lastReport, for example "N1_5_9.zip" and
        // "N1_5_9.xml".
        _info.setValue("zipName", _mReg._nui + "_" + _mReg._nrRapI + "_" +
                       _mReg._nrRapF + ".zip");
        _info.setValue("xmlName", _mReg._nui + "_" + _mReg._nrRapI + "_" +
                       _mReg._nrRapF + ".xml");

        // Final checks run only when the whole document has no errors. Warning counters are passed
        // only when one is non-zero. Each recorded message id is checked in sorted order, and "X"
        // is passed when no day was recorded.
        if (getErrors() == 0) {
          if (_dbObj == null) { // testare offline
            Arrays.sort(dateBonuri);
            _info.setValue("dateBonuri", dateBonuri);
          }
          else {
            if (_cntAtentionareCertificat != 0 || _cntAtentionari != 0) {
              if (_writeDB)
                _dbObj.validariFinaleCon2(_cntAtentionareCertificat, _cntAtentionari);
              if (_writeDB)
                _dbObj.validariFinaleCon3(_info._decId, _cntAtentionareCertificat,
                                          _cntAtentionari);
            }

            if (indZileInregBD > 0) {
              listaIdMsj = Arrays.copyOf(listaIdMsj, indZileInregBD);
              Arrays.sort(listaIdMsj);
              for (String id : listaIdMsj) {
                if (_writeDB)
                  _dbObj.validariFinale(id);
              }
            }
            else {
              if (_writeDB)
                _dbObj.validariFinale("X");
            }
          }
        }

        if (_dbObj != null)
          _dbObj.trace("etapaFinalizariA4200", System.currentTimeMillis() - time);
        break;
    }
    return 0;
  }

  /**
   * Copies in 1024-byte chunks. Returns null on success, or the text of the first exception.
   */
  private String copyFile(String in, String out) {
    try {
      FileInputStream pdf_contribuabil = new FileInputStream(in);
      FileOutputStream pdf_copiat = new FileOutputStream(out);

      byte buf[] = new byte[1024];
      int i = 0;

      while((i=pdf_contribuabil.read(buf)) != -1) {
        pdf_copiat.write(buf, 0, i);
      }

      pdf_contribuabil.close();
      pdf_copiat.close();
    }
    catch (Throwable ex) {
      return ex.toString();
    }

    return null;
  }

  /**
   * Filter with side effects: while the folder is listed it counts NUI-prefixed files and ZIPs and
   * picks the ZIP to use. Its counters are valid only after one full listing. Directories, hidden
   * files, the master file (case-insensitive) and the listed work or log extensions are never
   * accepted.
   */
  private static class FiltruFisiere implements FilenameFilter {
    public String _nui;
    public String _exclus;
    public int _nrFilesStartNUI;
    public int _nrZIP;
    public int _nrZIPStartNUI;
    public int _nrZIPStartDUKIntegrator;
    public String _zipFile;

    public FiltruFisiere(String nui, String exclus) {
      _nui = nui;
      _exclus = exclus.toLowerCase();
    }

    public boolean accept(File dir, String name) {
      try {
        File fileDir = new File(ValidatorBonuri.padPath(dir.getCanonicalPath()) + name);
        if (fileDir.isDirectory() || fileDir.isHidden())
          return false;
      }
      catch (Throwable ex) {
        return false;
      }

      String nameT = name.toLowerCase();
      if (nameT.equals(_exclus) ||
          nameT.endsWith(".pdf") ||
          nameT.endsWith(".txt") ||
          nameT.endsWith(".p_b") ||
          nameT.endsWith(".err") ||
          nameT.endsWith(".x_l") ||
          nameT.endsWith(".log") ||
          nameT.endsWith(".ini"))
        return false;

      boolean flag = name.startsWith(_nui);
      boolean flagDUKIntegrator = name.startsWith("__A4200__DUKIntegrator__");
      // ZIPs are counted and remembered but never accepted. A DUKIntegrator ZIP always replaces
      // the choice. A NUI-prefixed ZIP is chosen only while no DUKIntegrator ZIP has been seen,
      // and any other ZIP only while neither kind has been seen, so the choice depends on listing
      // order.
      if (nameT.endsWith(".zip")) {
        if (flagDUKIntegrator) {
          _zipFile = name;
          _nrZIPStartDUKIntegrator++;
        }
        else if (flag && _nrZIPStartDUKIntegrator == 0) {
          _zipFile = name;
          _nrZIPStartNUI++;
        }
        else if (_nrZIPStartNUI == 0 && _nrZIPStartDUKIntegrator == 0) {
          _zipFile = name;
        }
        _nrZIP++;
        return false;
      }
      if (flag)
        _nrFilesStartNUI++;

      return true;
    }
  }

  /**
   * Returns 1 when the loaded checker returns an empty or null result for the principal
   * certificate, or for the previous one when present. Returns -1 on a technical error, meaning a
   * result longer than one character or an exception. Returns 0 when the result has exactly one
   * character for every certificate tried. Each non-valid outcome adds an error and counts one
   * certificate warning. The elapsed time is traced in server mode.
   */
  private int validareSemnatura(final String codedFileName, final boolean flagMaster) {
    int level = 0;
    int level1 = 0;
    String fileName = null;
    long time = System.currentTimeMillis();
    try {
      fileName = new File(codedFileName).getName();
      if (fileName.endsWith(".p_b"))
        fileName = fileName.substring(0, fileName.length() - 4);

      level = getNivelAtentionareSauEroare(1);
      level1 = getNivelEroare(1);
      String rez =
          (String)_mthValidareSemnatura.invoke(null, codedFileName, _certPrinc);
      if (rez == null ||
          (rez = rez.trim()).length() == 0)
        return 1;
      if (rez.length() > 1) { // eroare tehnica
        if (!flagMaster) {
          if (level1 == 1) {
            rez = rez +
                " Bonurile din aceasta zi fiscala nu au fost inregistrate." +
                " Dupa remedierea erorii va rugam sa redepuneti o declaratie A4200" +
                " cu informatiile acestei zile fiscale";
          }
          else if (level1 == 0) {
            rez = rez +
                " Depunerea bonurilor din aceasta zi fiscala va fi permisa numai de aceasta data.";
          }
        }
        else if (level1 == 0) {
          rez = rez +
              " Depunerea bonurilor va fi permisa numai de aceasta data.";
        }

        addError(1, "R1.6", "", rez, level);
        rez = (String)_mthGetEroareTehnica.invoke(null);
        LogTrace.log("id=" + Long.toString(_info._decId) + ": " + rez, 2);
        _cntAtentionareCertificat++;
        return -1;
      }

      if (_certPrec != null) {
        rez = (String) _mthValidareSemnatura.invoke(null, codedFileName,
            _certPrec);
        if (rez == null ||
            (rez = rez.trim()).length() == 0)
          return 1;
        if (rez.length() > 1) { // eroare tehnica
          if (!flagMaster) {
            if (level1 == 1) {
              rez = rez +
                  " Bonurile din aceasta zi fiscala nu au fost inregistrate." +
                  " Dupa remedierea erorii va rugam sa redepuneti o declaratie A4200" +
                  " cu informatiile acestei zile fiscale";
            }
            else if (level1 == 0) {
              rez = rez +
                  " Depunerea bonurilor din aceasta zi fiscala va fi permisa numai de aceasta data.";
            }
          }
          else if (level1 == 0) {
            rez = rez +
                " Depunerea bonurilor va fi permisa numai de aceasta data.";
          }

          addError(1, "R1.7", "", rez, level);
          rez = (String)_mthGetEroareTehnica.invoke(null);
          LogTrace.log("id=" + Long.toString(_info._decId) + ": " + rez, 2);
          _cntAtentionareCertificat++;
          return -1;
        }
      }

      // Case 0 of the mask chooses the message: 0 lets the deposit through this once, 1 (days
      // only) drops the day, and any other value asks for a certificate update and redeposit.
      level = getNivelEroare(0);
      if (!flagMaster) {
        if (level == 0)
          addError(1, "R1.8", "", fillParams("Semnatura electronica incorecta fisier: @0@." +
              " Depunerea bonurilor din aceasta zi fiscala va fi permisa numai de aceasta data." +
              " Urmatoarele depuneri nu vor mai fi permise" +
              " pt. acest AMEF pana nu actualizati certificatul digital, folosind declaratia F4103.", new Object[] {fileName}), 0);
        else if (level == 1)
          addError(1, "R1.9", "", fillParams("Semnatura electronica incorecta fisier: @0@." +
              " Bonurile din aceasta zi fiscala nu au fost inregistrate." +
              " Urmatoarele declaratii A4200 nu vor mai fi permise" +
              " pt. acest AMEF pana nu actualizati certificatul digital, folosind declaratia F4103." +
              " Dupa actualizarea certificatului va rugam sa redepuneti aceasta declaratie pt." +
              " procesarea zilelor fiscale lipsa.", new Object[] {fileName}), 0);
        else
          addError(1, "R1.10", "", fillParams("Semnatura electronica incorecta fisier: @0@." +
              " Va rugam actualizati certificatul AMEF folosind declaratia F4103 si redepuneti declaratia de bonuri.",
          new Object[] {fileName}));
      }
      else {
        if (level == 0)
          addError(1, "R1.11", "", fillParams("Semnatura electronica incorecta fisier: @0@." +
              " Depunerea va fi permisa numai de aceasta data." +
              " Urmatoarele depuneri nu vor mai fi permise" +
              " pt. acest AMEF pana nu actualizati certificatul digital, folosind declaratia F4103.",
              new Object[] {fileName}), 0);
        else
          addError(1, "R1.12", "", fillParams("Semnatura electronica incorecta fisier: @0@." +
              " Va rugam actualizati certificatul AMEF folosind declaratia F4103 si redepuneti declaratia de bonuri.",
              new Object[] {fileName}));
      }
      _cntAtentionareCertificat++;
      return 0;
    }
    catch (Throwable ex) {
      addError(1, "R1.13", "", fillParams("Eroare validare semnatura fisier @0@: @1@", new Object[] {fileName, ex.toString()}), 3);
      _cntAtentionareCertificat++;
      return -1;
    }
    finally {
      if (_dbObj != null)
        _dbObj.trace("validareSemnatura", System.currentTimeMillis() - time);
    }
  }

  /**
   * Runs only once per validator; later calls return 1 at once. Each "|"-separated library in
   * libVerificareSemnaturi is looked up under libPath, then rootPath. semnaturixml.Semnaturi is
   * loaded through CustomClassLoader, and its static methods are then invoked with a null target.
   * Returns -1 after recording an error.
   */
  private int initializareValidareSemnatura(final String libPath, final String rootPath) {
    if (_mthValidareSemnatura != null)
      return 1;

    List<URL> url = new ArrayList<URL>();
    String libP = Params.getProperty("libVerificareSemnaturi");
    if (libP == null || (libP = libP.trim()).length() == 0) {
      addError(1, "R1.INITSIGN", "", "Eroare initializare validare semnatura; lipsa parametru 'libVerificareSemnaturi' in FC", 3);
      return -1;
    }
    String[] libs = libP.split("\\|");
    File file = null;
    String libName = null;
    String libName1 = null;
    for (String lib : libs) {
      libName = libPath + lib;
      file = new File(libName);
      if (!file.isFile()) {
        libName1 = libName;
        libName = rootPath + lib;
        file = new File(libName);
        if (!file.isFile()) {
          addError(1, "R1.ERRLIB", "", fillParams("Eroare initializare validare semnatura; librarie negasita: '@0@' / '@1@'", new Object[] {libName, libName1}), 3);
          return -1;
        }
      }

      try {
        url.add(file.toURI().toURL());
      }
      catch (Throwable ex) {
        addError(1, "R1.INITSGN", "", fillParams("Eroare initializare validare semnatura: @0@", new Object[] {ex.toString()}), 3);
        return -1;
      }
    }

    try {
      ClassLoader cl = new CustomClassLoader(url);
      Class clasa = Class.forName("semnaturixml.Semnaturi", true, cl);
      _mthValidareSemnatura =
          clasa.getMethod("verificareSemnaturaR",
                          new Class[] {String.class, ByteArrayInputStream.class});
      _mthGetEroareTehnica = clasa.getMethod("getEroareTehnica");
      return 1;
    }
    catch (Throwable ex) {
      addError(1, "R1.INITSGN1", "", fillParams("Eroare initializare validare semnatura (1): @0@", new Object[] {ex.toString()}), 3);
      return -1;
    }
  }

  /**
   * Maps the mask level for a case to the value passed to addError: levels 0 and 1 give 0, and
   * level 2 gives 1.
   */
  private int getNivelAtentionareSauEroare(final int caz) {
    final int level = getNivelEroare(caz);
    if (level < 2) // eroare sau eroare tehnica, se trateaza ca atentionare
      return 0;
    else
      return 1;
  }

  /**
   * Reads the two bits for a case. With mask 162 ("2022"), case 1 gives (162 >> 2) & 3 = 0, and
   * case 2 gives (162 >> 4) & 3 = 2.
   */
  private int getNivelEroare(final int caz) {
    return (_tratareErori >> (caz << 1)) & 3;
  }

  /**
   * If immediate deletion fails, the file is scheduled for deletion when the JVM exits.
   */
  public static void deleteFile(File file) {
    if (!file.delete())
      file.deleteOnExit();
  }

  /**
   * Requires server mode, because _dbObj is used without a null check.
   */
  protected void endDeclaratie(final int val) {
    _dbObj.endDeclaratie(val);
  }

  public boolean suntPeServer() {
    if (_dbObj == null)
      return false;

    return true;
  }
}
