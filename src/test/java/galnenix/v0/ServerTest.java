/*
 * Runs full submissions against an in-memory H2 database that serves all three database URLs, then
 * reads the written rows back. depunere seeds one AMEF record, builds the zipped days and the
 * uploaded master, and validates them with the server settings; each call uses a new database. The
 * tests check a clean submission, then signature and registration failures and how the stored
 * error-treatment value changes them.
 */
package galnenix.v0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import galnenix.ValidatorBonuri;

import java.io.File;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Static counter, so each call gets a fresh database name and no rows survive from a previous
   * case.
   */
  private static int _nrBaza = 0;
  private String _url;

  /**
   * Clears the static connection the validator may have received, so it does not reach later
   * tests.
   */
  @After
  public void inchidere() {
    ValidatorBonuri._con = null;
  }

  // AMEF-ul AMEF0001 cu certificatul din semnaturi.p12; zilele 101, 102 in <sursaZipPath>/07/1234507.zip
  private ValidatorImpl depunere(String nuiAmef, String tratare, PrivateKey cheieMaster, PrivateKey cheieZi102,
                                 String setari) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the seeding connection closes, so
    // the validator and rand see the same data.
    _url = "jdbc:h2:mem:a4200_" + (++_nrBaza) + ";DB_CLOSE_DELAY=-1";
    Connection con = DriverManager.getConnection(_url + ";INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    PreparedStatement ps = con.prepareStatement("insert into amef values (?, 'RO123', ?, null, '20250101', ?)");
    ps.setString(1, nuiAmef);
    ps.setBytes(2, Pachet.CERTIFICAT);
    ps.setString(3, tratare);
    ps.executeUpdate();
    con.close();
    File dir = tmp.getRoot();
    new File(dir, "xml").mkdirs();
    // Pachet.zip deletes the loose day files, so the days exist only inside the zip.
    Pachet.zip(new File(dir, "zip/07/1234507.zip"),
               Pachet.semneaza(Pachet.zi("101", "20261103"), new File(dir, "AMEF0001_101.xml"), Pachet.CHEIE),
               Pachet.semneaza(Pachet.zi("102", "20261104"), new File(dir, "AMEF0001_102.xml"), cheieZi102));
    File master = Pachet.semneaza(Pachet.master(Pachet.MASTER), new File(dir, "upload/1234507.xml"), cheieMaster);
    return Pachet.valideaza(master, "urlDB=" + _url + "\nurlDB2=" + _url + "\nurlDB3=" + _url + "\nsursaZipPath=" + dir +
                            "/zip\ntmpXmlA4200=" + dir + "/xml\nlibPath=target/\nrootPath=./\ndecId=1234507\n" + setari, 0);
  }

  private String rand(String sql) throws Exception {
    Connection con = DriverManager.getConnection(_url);
    ResultSet rs = con.createStatement().executeQuery(sql);
    // First column of the first row, or null when the query returns no row.
    String rand = rs.next() ? rs.getString(1) : null;
    con.close();
    return rand;
  }

  private static final String LIB = "libVerificareSemnaturi=galnenix-0.1-semnaturi.jar";

  @Test
  public void depunereServer() throws Exception {
    depunere("AMEF0001", null, Pachet.CHEIE, Pachet.CHEIE, LIB);
    assertEquals(Pachet.erori, 0, Pachet.rezultat);
    assertEquals("RO123 11 S", rand("select cif || ' ' || luna || ' ' || tip_amef from a4200 where dec_id = 1234507"));
    assertEquals("AMEF0001", rand("select nui from a4200_con2 where dec_id = 1234507"));
    // Both days are stored and marked V.
    assertEquals("101 102 VV", rand("select listagg(id_z, ' ') || ' ' || listagg(stare, '') from zile"));
    // Validation must leave the temporary XML folder empty and remove the uploaded master.
    assertEquals(0, new File(tmp.getRoot(), "xml").list().length);
    assertFalse(new File(tmp.getRoot(), "upload/1234507.xml").exists());
  }

  @Test
  public void eroriServer() throws Exception {
    // zi semnata cu alta cheie: eroare cu masca implicita, atentionare si zi neinregistrata cu 1022
    depunere("AMEF0001", null, Pachet.CHEIE, Pachet.ALTA_CHEIE, LIB);
    assertTrue(Pachet.erori, Pachet.rezultat == -1 && Pachet.erori.contains("|R1.10|"));
    // No a4200 row remains after the failed declaration.
    assertEquals(null, rand("select nui from a4200"));
    depunere("AMEF0001", "1022", Pachet.CHEIE, Pachet.ALTA_CHEIE, LIB);
    // With the stored value 1022 the bad day only warns: it is not registered, and cnt_cert in
    // a4200_con3 records 1.
    assertTrue(Pachet.erori, Pachet.rezultat == 0 && Pachet.erori.startsWith("0|1|R1.9|"));
    assertEquals("101 V", rand("select listagg(id_z, ' ') || ' ' || listagg(stare, '') from zile"));
    assertEquals("1", rand("select cnt_cert from a4200_con3"));
    // master semnat cu alta cheie, NUI necunoscut, lipsa librariei de semnaturi
    depunere("AMEF0001", null, Pachet.ALTA_CHEIE, Pachet.CHEIE, LIB);
    assertTrue(Pachet.erori, Pachet.rezultat == -1 && Pachet.erori.contains("|R1.12|"));
    assertEquals(null, rand("select nui from a4200"));
    depunere("AMEF0002", null, Pachet.CHEIE, Pachet.CHEIE, LIB);
    assertTrue(Pachet.erori, Pachet.rezultat == -1 && Pachet.erori.contains("|R1.NUI|"));
    // An empty settings tail drops libVerificareSemnaturi, giving R1.INITSIGN.
    depunere("AMEF0001", null, Pachet.CHEIE, Pachet.CHEIE, "");
    assertTrue(Pachet.erori, Pachet.rezultat == -1 && Pachet.erori.contains("|R1.INITSIGN|"));
  }
}
