/*
 * Runs the A4200 validation without any database, on signed packages that Pachet builds in fresh
 * temporary folders, and checks both the values left in the validator's Info and the text of the
 * error file. Each error case swaps one substring in the default master or in day 101 and expects
 * a failing result plus an error-line fragment such as '|M3|'; a fragment starting with 0 marks a
 * warning, for which the result stays 0. Other cases vary the signature state, the way day files
 * are supplied and the set of day numbers.
 */
package galnenix.v0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  // master si cele doua zile (101, 102) semnate, alaturi intr-un folder nou
  private File pachet(String master, String zi101) throws Exception {
    // Each call gets its own folder, so files from one case never reach the next.
    File dir = tmp.newFolder();
    Pachet.semneaza(zi101, new File(dir, "AMEF0001_101.xml"), Pachet.CHEIE);
    Pachet.semneaza(Pachet.zi("102", "20261104"), new File(dir, "AMEF0001_102.xml"), Pachet.CHEIE);
    return Pachet.semneaza(master, new File(dir, "master.xml"), Pachet.CHEIE);
  }

  private File pachet() throws Exception {
    return pachet(Pachet.master(Pachet.MASTER), Pachet.zi("101", "20261103"));
  }

  @Test
  public void pachetOffline() throws Exception {
    File master = pachet();
    ValidatorImpl v = Pachet.valideaza(master, "", 0);
    assertEquals(Pachet.erori, 0, Pachet.rezultat);
    assertEquals("[101|20261103|2|20.00, 102|20261104|2|20.00]", v._info.getValue("dateBonuri"));
    assertEquals("AMEF0001_101_102.zip", v._info.getValue("zipName"));
    assertEquals("[AMEF0001_101.xml, AMEF0001_102.xml]", v._info.getValue("fileNameList"));
    assertEquals("RO123", v._info._cif);
    assertEquals("101", v._info.getValue("nrRapI"));
    // Only the three input files remain, so validation leaves no extracted files behind.
    assertEquals(3, master.getParentFile().list().length);
  }

  @Test
  public void extragereValori() throws Exception {
    // Extraction mode 1 fills the period values but leaves the CIF and the zip name unset.
    ValidatorImpl v = Pachet.valideaza(pachet(), "", 1);
    assertEquals(Pachet.erori, 0, Pachet.rezultat);
    assertEquals("2026", v._info._an);
    assertEquals("11", v._info._perioada);
    assertNull(v._info._cif);
    assertNull(v._info.getValue("zipName"));
  }

  @Test
  public void reguliMReg() throws Exception {
    // The first case deletes the an attribute entirely to trigger M1.
    String[][] cazuri = {{"an=\"2026\" ", "", "|M1|an|"}, {"luna=\"11\"", "luna=\"1x\"", "|M2|luna|"},
      {"luna=\"11\"", "luna=\"13\"", "|M3|"}, {"nrRapI=\"101\"", "nrRapI=\"103\"", "|M4|"},
      {"idData=\"20261201\"", "idData=\"20261301\"", "|M5|"}, {"an=\"2026\"", "an=\"2025\"", "|M6|an|"}};
    for (String[] caz : cazuri) {
      String master = Pachet.master(Pachet.MASTER.replace(caz[0], caz[1]));
      Pachet.valideaza(pachet(master, Pachet.zi("101", "20261103")), "", 0);
      assertEquals(caz[2], -1, Pachet.rezultat);
      assertTrue(Pachet.erori, Pachet.erori.contains(caz[2]));
    }
  }

  @Test
  public void reguliZi() throws Exception {
    String zi = Pachet.zi("101", "20261103");
    // Changing the namespace to a4202 makes the day fail its structure check (STRUCT); moving the
    // date to 2017 only warns, with Z6.
    String[][] cazuri = {{"nui=\"AMEF0001\"", "nui=\"AMEF0002\"", "1|1|Z1|nui|"}, {"idZ=\"101\"", "idZ=\"1a\"", "1|1|Z2|"},
      {"idZ=\"101\"", "idZ=\"105\"", "1|1|Z3|"}, {"20261103", "20261131", "1|1|Z4|"}, {"20261103", "20261202", "1|1|Z5|"},
      {"nr=\"1\"", "nr=\"x\"", "1|1|B1|"}, {"12.50", "-1", "1|1|B2|"}, {"a4201", "a4202", "1|1|STRUCT|"},
      {"20261103", "20170101", "0|1|Z6|"}};
    for (String[] caz : cazuri) {
      Pachet.valideaza(pachet(Pachet.master(Pachet.MASTER), zi.replace(caz[0], caz[1])), "", 0);
      assertEquals(caz[2], caz[2].startsWith("0") ? 0 : -1, Pachet.rezultat);
      assertTrue(Pachet.erori, Pachet.erori.contains(caz[2]));
    }
  }

  @Test
  public void mastiErori() throws Exception {
    assertEquals(162, ValidatorImpl.getTratareErori("2022"));
    assertEquals(162, ValidatorImpl.getTratareErori(null));
    assertEquals(170, ValidatorImpl.getTratareErori("2922"));
    // master nesemnat: eroare, sau atentionare cu cazul 2 pe nivel 0
    File master = pachet();
    // The master is rewritten unsigned in place, then signed again before the day checks.
    Pachet.semneaza(Pachet.master(Pachet.MASTER), master, null);
    Pachet.valideaza(master, "", 0);
    assertTrue(Pachet.erori, Pachet.rezultat == -1 && Pachet.erori.startsWith("2|2|ERRSIGNM|"));
    Pachet.valideaza(master, "tratareEroriMaster=2202", 0);
    assertTrue(Pachet.erori, Pachet.rezultat == 0 && Pachet.erori.startsWith("0|2|ATTSIGNM|"));
    // zi nesemnata: eroare cu masca implicita, atentionare cu cazul 2 pe 0 sau 1
    File zi = new File(master.getParentFile(), "AMEF0001_102.xml");
    // Day 102 is replaced by an unsigned copy while the other files stay signed.
    Pachet.semneaza(Pachet.zi("102", "20261104"), zi, null);
    Pachet.semneaza(Pachet.master(Pachet.MASTER), master, Pachet.CHEIE);
    Pachet.valideaza(master, "", 0);
    assertTrue(Pachet.erori, Pachet.rezultat == -1 && Pachet.erori.startsWith("1|2|ERRSIGND|"));
    Pachet.valideaza(master, "tratareEroriZileFiscale=2012", 0);
    assertTrue(Pachet.erori, Pachet.rezultat == 0 && Pachet.erori.contains("nu au fost inregistrate"));
    // zi care nu e XML: cazul 3
    Pachet.semneaza("<rapZ", zi, null);
    Pachet.valideaza(master, "", 0);
    assertTrue(Pachet.erori, Pachet.rezultat == -1 && Pachet.erori.startsWith("1|2|ERRSIGND|"));
  }

  @Test
  public void sursaZileFiscale() throws Exception {
    // zip cu prefixul fix (preferat altui zip), zip cu prefixul NUI, orice zip singur, fisiere NUI printre altele
    for (String nume : new String[] {"__A4200__DUKIntegrator__z.zip", "AMEF0001_z.zip", "z.zip", "alt.xml"}) {
      // A fresh package per case; a zip takes both day files out of the folder, since Pachet.zip
      // deletes what it packs.
      File master = pachet();
      File dir = master.getParentFile();
      if (nume.endsWith(".zip"))
        Pachet.zip(new File(dir, nume), new File(dir, "AMEF0001_102.xml"), new File(dir, "AMEF0001_101.xml"));
      // An extra, empty zip with the NUI prefix checks that the fixed-prefix zip wins.
      if (nume.startsWith("__"))
        Pachet.zip(new File(dir, "AMEF0001_gol.zip"));
      // An unrelated signed file for day 103 must be ignored, leaving the two NUI-named days.
      if (nume.endsWith(".xml"))
        Pachet.semneaza(Pachet.zi("103", "20261105"), new File(dir, nume), Pachet.CHEIE);
      ValidatorImpl v = Pachet.valideaza(master, "", 0);
      assertEquals(nume + Pachet.erori, 0, Pachet.rezultat);
      assertEquals("[101|20261103|2|20.00, 102|20261104|2|20.00]", v._info.getValue("dateBonuri"));
      // zipFileName holds the zip's path when the days came from a zip, otherwise it is empty.
      assertEquals(nume.endsWith(".zip") ? new File(dir, nume).getPath() : "", v._info.getValue("zipFileName"));
    }
  }

  @Test
  public void numarZileFiscale() throws Exception {
    File master = pachet();
    File dir = master.getParentFile();
    File zi101 = new File(dir, "AMEF0001_101.xml");
    File zi102 = new File(dir, "AMEF0001_102.xml");
    // Day 102's file now also carries idZ 101, giving R1.4.
    Pachet.semneaza(Pachet.zi("101", "20261104"), zi102, Pachet.CHEIE);
    Pachet.valideaza(master, "", 0);
    assertTrue(Pachet.erori, Pachet.erori.contains("|R1.4|"));
    zi102.delete();
    // With 102 gone, two files named without the NUI prefix hold days 103 and 104, giving R1.1.
    Pachet.semneaza(Pachet.zi("103", "20261105"), new File(dir, "x.xml"), Pachet.CHEIE);
    Pachet.semneaza(Pachet.zi("104", "20261105"), new File(dir, "y.xml"), Pachet.CHEIE);
    Pachet.valideaza(master, "", 0);
    assertTrue(Pachet.erori, Pachet.erori.contains("|R1.1|"));
    // Zipping 101, x and y removes them from the folder and gives R1.2.
    Pachet.zip(new File(dir, "z.zip"), zi101, new File(dir, "x.xml"), new File(dir, "y.xml"));
    Pachet.valideaza(master, "", 0);
    assertTrue(Pachet.erori, Pachet.erori.contains("|R1.2|"));
    // A zip holding only day 101 gives R1.3.
    Pachet.semneaza(Pachet.zi("101", "20261103"), zi101, Pachet.CHEIE);
    Pachet.zip(new File(dir, "z.zip"), zi101);
    Pachet.valideaza(master, "", 0);
    assertTrue(Pachet.erori, Pachet.erori.contains("|R1.3|"));
  }
}
