// Stand-in for the host program's framework (package dec): its log.
package dec;

public class LogTrace {
  public static void log(String mesaj, int nivel) {
    System.err.println("[" + nivel + "] " + mesaj);
  }
}
