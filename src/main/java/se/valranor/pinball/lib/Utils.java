/*
 * Parses comma-separated numbers into an array of a fixed size.
 */
package se.valranor.pinball.lib;

public class Utils {
  /**
   * Reads n longs from comma-separated text, such as "300,200,100". Null text, a missing or an
   * empty entry gives 0.
   */
  public static long[] parseLongArray(String text, int n) {
    long[] values = new long[n];
    String[] parts = (text == null) ? new String[0] : text.split(",");
    // Entries past n are ignored. For example, "300,,100" with n 4 gives 300, 0, 100, 0.
    for (int i = 0; i < n && i < parts.length; i++) {
      String part = parts[i].trim();
      if (part.length() > 0) {
        values[i] = Long.parseLong(part);
      }
    }
    return values;
  }
}
