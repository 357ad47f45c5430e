package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Accesses a localized string database
 * <p>
 * Strings are obtained using integer keys.
 * </p>
 *
 */
public final class LocalizedStrings {

  // Cache for the current strings
  private static Hashtable cache;

  /**
   * Returns a localized string from the string database using its key.
   *
   * @param key Key of the string to return.

   * @return The string.
   */
  public static String getString(int key) {
    if (cache == null) {

      cache = new Hashtable();

      // First try to retrieve the most specific locale, i.e. based on language and country
      String localeName = new StringBuffer("_").append(System.getProperty("microedition.locale")).toString().toLowerCase().replace('-', '_');

      InputStream is = null;
      try {
        // Get the most specific locale that is available
        while ((is = localeName.getClass().getResourceAsStream(new StringBuffer("/res/rb").append(localeName).append(".txt").toString())) == null) {
          if (localeName.length() == 0) {
            return new StringBuffer("<NO RB '").append(System.getProperty("microedition.locale")).append("'>").toString();
          }

          if (localeName.lastIndexOf('_') <= 0) {
            localeName = "";
          } else {
            localeName = localeName.substring(0, localeName.lastIndexOf('_'));
          }
        }

        InputStreamReader isr = new InputStreamReader(is);
        StringBuffer sb = new StringBuffer();
        int x;

        while ((x = isr.read()) >= 0) {
          if (x == '\r') {
            // carriage returns are skipped
          } else if (x == '\n') {
            while (sb.toString().indexOf("\\n") >= 0) {
              int i = sb.toString().indexOf("\\n");
              sb.delete(i, i + 2);
              sb.insert(i, '\n');
            }

            parseLine(sb.toString());
            sb.delete(0, sb.length());
          } else {
            sb.append((char)x);
          }
        }

        parseLine(sb.toString());
      } catch (Exception ex) {
        Log.message(new StringBuffer("RB.get() - Exception caught when reading resource file: ").append(ex.getMessage()).toString());
      } finally {
        try {
          if (is != null) is.close();
        } catch (Exception ex) {
        }
      }
    }

    return lookup(key);
  }

  /**
   * Parse a line of localised string database.
   *
   * @param s String that contains the key-value information
   */
  private static void parseLine(String s) {
    // Comments, blank lines and lines without a key before '=' are skipped.
    if (!s.trim().startsWith("#") && s.indexOf("=") > 0) {
      int key = Integer.parseInt(s.substring(0, s.indexOf("=")));
      String value = s.substring(s.indexOf("=") + 1);
      cache.put(new Integer(key), value);
    }
  }

  /**
   * Returns a localized string from the string database using its key, replacing the placeholder %0 with a given argument.
   *
   * @param key   Key of the string to return
   * @param arg0  String to be inserted at the placeholder %0
   * @return The localized string
   */
  public static String getStringWithArg(int key, String arg0) {
    return getStringWithArray(key, new String[]{arg0});
  }

  /**
   * Returns a localized string from the string database using its key, replacing the placeholders %0 and %1 with two given arguments.
   *
   * @param key   Key of the string to return
   * @param arg0  String to be inserted at the placeholder %0
   * @param arg1  String to be inserted at the placeholder %1
   * @return The localized string
   */
  public static String getStringWithArgs(int key, String arg0, String arg1) {
    return getStringWithArray(key, new String[]{arg0, arg1});
  }

  private static String getStringWithArray(int key, String[] args) {
    String format = getString(key);
    return substitute(format, args);
  }

  /**
   * Substitutes string placeholders with arguments.
   *
   * @param s                The text string to substititue.
   * @param args         The string of arguments to substitute.
   * @return The string with substitutions
   */
  private static String substitute(String s, String[] args) {
    StringBuffer sb = new StringBuffer(s);
    int i = 0;

    while (i < args.length) {
      while (sb.toString().indexOf(new StringBuffer("%").append(i).toString()) >= 0) {
        int x = sb.toString().indexOf(new StringBuffer("%").append(i).toString());
        sb.delete(x, x + new StringBuffer("%").append(i).toString().length());
        sb.insert(x, args[i]);
      }
      i++;
    }

    return sb.toString();
  }

  private static String lookup(int key) {
    if ((cache == null) || (key < 0)) {
      return new StringBuffer("<unknown string: ").append(key).append(">").toString();
    }

    String value = (String)cache.get(new Integer(key));

    if (value == null) {
      return new StringBuffer("<unknown string: ").append(key).append(">").toString();
    }

    return value;
  }
}
