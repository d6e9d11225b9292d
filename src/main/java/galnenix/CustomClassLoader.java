/*
 * Loads classes child-first: a class not loaded yet is sought in the given URLs, and only when
 * they lack it does the usual parent-first lookup run.
 */
package galnenix;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

// Incarca intai din librariile date, apoi din parinte.
public class CustomClassLoader extends URLClassLoader {
  public CustomClassLoader(List<URL> urls) {
    super(urls.toArray(new URL[0]));
  }

  /**
   * The per-name lock keeps two threads from defining the same class at once.
   */
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> clasa = findLoadedClass(name);
      if (clasa == null) {
        try {
          clasa = findClass(name);
        }
        catch (ClassNotFoundException ex) {
          return super.loadClass(name, resolve);
        }
      }
      if (resolve)
        resolveClass(clasa);
      return clasa;
    }
  }
}
