// Stand-in for the host program's framework (package dec): the main database connection, opened
// from setting urlDB with autocommit off.
package dec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DECDbAccessRoot {
  public long _decId;
  private Connection _con;

  void conectare() throws SQLException {
    _con = DriverManager.getConnection(Params.getProperty("urlDB"));
    _con.setAutoCommit(false);
  }

  public Connection getConnection() {
    return _con;
  }

  public void trace(String etapa, long ms) {
    LogTrace.log("id=" + _decId + ": " + etapa + " " + ms + " ms", 3);
  }
}
