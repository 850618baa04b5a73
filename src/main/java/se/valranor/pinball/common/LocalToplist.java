/*
 * Holds the latest scores the engine sent and writes them to shared preferences when asked. Both
 * methods lock the object, so an update cannot swap the array in the middle of a write.
 */
package se.valranor.pinball.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the engine's local scores, one int per score, and saves them in PinballDB under
 * "toplist-local" as comma-separated text that Utils.parseLongArray reads back.
 */
public class LocalToplist {
  private SharedPreferences prefs;
  private int[] scores;

  public LocalToplist(Context context) {
    prefs = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** Called from the engine's thread; the values are copied. */
  public synchronized void update(int[] value) {
    scores = value.clone();
  }

  /** Leaves the stored list as it is while the engine sent none. */
  public synchronized void storeLocalToplist() {
    if (scores == null) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    // Scores 300, 200 and 100 become the text 300,200,100, with no comma before the first score.
    for (int i = 0; i < scores.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(scores[i]);
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("toplist-local", sb.toString());
    // commit writes before it returns, so the list is saved by the time this method ends.
    editor.commit();
  }
}
