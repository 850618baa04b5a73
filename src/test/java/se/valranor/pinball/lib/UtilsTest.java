/*
 * Checks that Utils.parseLongArray gives the asked length, with zero for null input, empty fields
 * and missing trailing fields.
 */
package se.valranor.pinball.lib;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UtilsTest {
  @Test
  public void missingValuesParseAsZero() {
    assertArrayEquals(new long[] { 0, 0, 0 }, Utils.parseLongArray(null, 3));
    assertArrayEquals(new long[] { 5, 0, 7 }, Utils.parseLongArray("5,,7", 3));
    assertArrayEquals(new long[] { 5, 0, 0 }, Utils.parseLongArray("5", 3));
  }
}
