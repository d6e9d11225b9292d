// Stand-in for the host program's framework (package dec): its settings file.
package dec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Params {
  private static Properties _prop = new Properties();

  public static void load(String file) throws IOException {
    Properties prop = new Properties();
    FileInputStream in = new FileInputStream(file);
    try {
      prop.load(in);
    }
    finally {
      in.close();
    }
    _prop = prop;
  }

  public static String getProperty(String key) {
    return _prop.getProperty(key);
  }

  public static String getProperty(String key, String implicit) {
    return _prop.getProperty(key, implicit);
  }
}
