/*
 * Writes a validated declaration to up to three databases. The main connection from the base class
 * receives the a4200 row and zile updates, a second connection opened by connectDB2 receives
 * a4200_con2, and validariFinaleCon3 opens and closes a third one per call. Rows must exist before
 * their updates: scrieNUI before insertMReg, and insertMRegCon2 before validariFinaleCon2. Nothing
 * on the first two connections is final until endDeclaratie commits or rolls back both.
 */
package galnenix.v0;

import dec.DECDbAccessRoot;
import dec.Params;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Scrierea declaratiei A4200 in baza de date, pe server.
public class DbAccessImpl extends DECDbAccessRoot {
  private Connection _con2 = null;
  private int _option;
  private String _tipAmef;

  /**
   * Binds the values in order with setObject, shifting to JDBC's 1-based indexes, and turns
   * SQLException into an unchecked exception.
   */
  private static void executa(final Connection con, final String sql, final Object... valori) {
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      for (int i = 0; i < valori.length; i++)
        ps.setObject(i + 1, valori[i]);
      ps.executeUpdate();
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void connectDB2(final long decId, final int option, final String tipAmef) {
    _decId = decId;
    _option = option;
    _tipAmef = tipAmef;
    try {
      // Opened once and reused; later calls only replace the declaration id, option and AMEF type
      // used by the following writes.
      if (_con2 == null) {
        _con2 = DriverManager.getConnection(Params.getProperty("urlDB2"));
        _con2.setAutoCommit(false);
      }
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void scrieNUI(final MReg mReg) {
    executa(getConnection(), "insert into a4200 (dec_id, nui) values (?, ?)", _decId, mReg._nui);
  }

  private static ByteArrayInputStream flux(final byte[] b) {
    return b == null ? null : new ByteArrayInputStream(b);
  }

  public void verificari(final MReg mReg, final ValidatorImpl validator) {
    try (PreparedStatement ps = getConnection().prepareStatement(
        "select cif, cert_princ, cert_prec, data_certificat, tratare_eroare_semnatura from amef where nui = ?")) {
      ps.setString(1, mReg._nui);
      ResultSet rs = ps.executeQuery();
      // An unknown NUI stops the lookup: the certificate fields stay unset and _writeDB is
      // cleared.
      if (!rs.next()) {
        validator.addError(1, "R1.NUI", "nui", "AMEF cu NUI=" + mReg._nui + " nu este inregistrat");
        validator._writeDB = false;
        return;
      }
      // A CIF mismatch is reported, but the certificates are still loaded.
      if (!mReg._cif.equals(rs.getString(1)))
        validator.addError(1, "R1.CIF", "cif", "CIF=" + mReg._cif + " difera de cel al AMEF cu NUI=" + mReg._nui);
      // Certificates are handed over as streams; a null column stays null.
      validator._certPrinc = flux(rs.getBytes(2));
      validator._certPrec = flux(rs.getBytes(3));
      validator._dataCertificatNUI = rs.getString(4);
      validator._tratareEroareSemnatura = rs.getString(5);
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void insertMReg(final MReg mReg) {
    executa(getConnection(), "update a4200 set cif = ?, an = ?, luna = ?, nr_rap_i = ?, nr_rap_f = ?, tip_amef = ? where dec_id = ?",
            mReg._cif, mReg._an_f, mReg._luna_f, mReg._nrRapI_f, mReg._nrRapF_f, mReg._tip_amef, _decId);
  }

  public void insertMRegCon2(final MReg mReg) {
    executa(_con2, "insert into a4200_con2 (dec_id, optiune, tip_amef, nui, an, luna) values (?, ?, ?, ?, ?, ?)",
            _decId, _option, _tipAmef, mReg._nui, mReg._an_f, mReg._luna_f);
  }

  // "X": nicio zi inregistrata
  public void validariFinale(final String idMsj) {
    // 'X' marks a declaration with no registered day; any other value is the numeric key of a zile
    // row, which gets stare V.
    if (idMsj.equals("X"))
      executa(getConnection(), "update a4200 set fara_zile = 'D' where dec_id = ?", _decId);
    else
      executa(getConnection(), "update zile set stare = 'V' where id_msj = ?", Long.parseLong(idMsj));
  }

  public void validariFinaleCon2(final long cntCert, final long cntAt) {
    executa(_con2, "update a4200_con2 set cnt_cert = ?, cnt_at = ? where dec_id = ?", cntCert, cntAt, _decId);
  }

  public void validariFinaleCon3(final long decId, final long cntCert, final long cntAt) {
    // This connection is closed right after the insert and is not part of endDeclaratie, so under
    // JDBC's default autocommit the row stays even if the declaration is rolled back.
    try (Connection con3 = DriverManager.getConnection(Params.getProperty("urlDB3"))) {
      executa(con3, "insert into a4200_con3 (dec_id, cnt_cert, cnt_at) values (?, ?, ?)", decId, cntCert, cntAt);
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void endDeclaratie(final int errors) {
    try {
      for (Connection con : new Connection[] {getConnection(), _con2}) {
        // A second connection that was never opened is skipped.
        if (con == null)
          continue;
        if (errors == 0)
          con.commit();
        else
          con.rollback();
      }
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }
}
