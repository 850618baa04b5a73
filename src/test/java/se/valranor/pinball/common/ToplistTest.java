package se.valranor.pinball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.valranor.net.Backend;
import se.valranor.pinball.Host;
import se.valranor.pinball.ToplistServer;
import se.valranor.pinball.robobot.R;

@RunWith(RobolectricTestRunner.class)
public class ToplistTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private ToplistServer server;

  @After
  public void stopServer() {
    // server stays null in tests that start none, such as the server-down test, or when the
    // constructor threw.
    if (server != null) {
      server.close();
    }
  }

  /**
   * Throws a NullPointerException if the dialog has no view with that id.
   */
  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /**
   * Builds the row view from the adapter with no view to reuse, as the ListView would, and formats
   * it as rank, name, score and " *" when highlighted.
   */
  private static String row(Dialog dialog, int position) {
    ListView list = dialog.findViewById(R.id.toplist);
    return Host.toplistRow(list.getAdapter().getView(position, null, list));
  }

  @Test
  public void reportedScoreIsSubmittedAndShownHighlighted() throws Exception {
    // The list has room for 10 and holds only Bob's 20000, so 12345 ranks second and the dialog
    // opens.
    server = ToplistServer.forApp(context, 10);
    server.add("robobot", "android", "Bob", 20000);
    Host host = new Host();

    host.engine.reportScore(12345);
    host.settle();
    Dialog submit = ShadowDialog.getLatestDialog();
    assertEquals("You made the top 10!", text(submit, R.id.finished_title3));
    assertEquals("2", text(submit, R.id.finished_rank));
    assertEquals("12.345", text(submit, R.id.finished_score));

    ((TextView) submit.findViewById(R.id.finished_nameField)).setText("Ann B");
    submit.findViewById(R.id.finished_ButtonSubmit).performClick();
    // Waits for the background submit to the server and for the toplist dialog it leads to.
    host.settle();

    Dialog toplist = ShadowDialog.getLatestDialog();
    assertTrue(toplist.isShowing());
    assertEquals("The best 10 players", text(toplist, R.id.toplist_title2));
    assertEquals(" 1. Bob 20.000", row(toplist, 0));
    assertEquals(" 2. Ann B 12.345 *", row(toplist, 1));
    SharedPreferences prefs = context.getSharedPreferences("PinballDB", 0);
    assertEquals("Ann B", prefs.getString("best-highlight-name", null));
    assertEquals(12345, prefs.getLong("best-highlight-score", 0));

    // The next score's dialog offers the name used last.
    host.engine.reportScore(5);
    // 5 still gets a dialog because the list holds two entries out of ten.
    host.settle();
    assertEquals("Ann B", text(ShadowDialog.getLatestDialog(), R.id.finished_nameField));
  }

  @Test
  public void refusedSubmitShowsFailure() throws Exception {
    int port = URI.create(ToplistServer.setting(context, "toplist_server")).getPort();
    // The server is on the app's port but has a different key, so the app's signature never
    // matches and every submit gets HTTP 403.
    server = new ToplistServer(port, "not the app's key", 10);
    Host host = new Host();

    host.engine.reportScore(100);
    host.settle();
    // Submits with the name field left as the dialog filled it.
    ShadowDialog.getLatestDialog().findViewById(R.id.finished_ButtonSubmit).performClick();
    host.settle();

    assertEquals("Failed to submit score",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void scoreOffAFullListGetsNoDialogAndRanksShareTies() throws Exception {
    // A list of size 2 that is already full, so 100 ranks below both entries.
    server = ToplistServer.forApp(context, 2);
    server.add("robobot", "android", "Bob", 500);
    server.add("robobot", "android", "Eve", 300);
    Host host = new Host();

    host.engine.reportScore(100);
    host.settle();
    // Null means no dialog was shown at all in this test.
    assertNull(ShadowDialog.getLatestDialog());

    // 300 ties Eve's 300 and shares her rank 2, while 501 beats Bob's 500 and gets rank 1.
    host.engine.requestRankForScore(300, "ui:rank");
    host.settle();
    assertEquals("[2]", host.engine.values.get("ui:rank"));
    host.engine.requestRankForScore(501, "ui:rank");
    host.settle();
    assertEquals("[1]", host.engine.values.get("ui:rank"));
    host.engine.requestRankForScore(100, "ui:rank2");
    host.settle();
    // A score that would fall off the full list stores no value under its channel at all.
    assertFalse(host.engine.values.containsKey("ui:rank2"));
  }

  @Test
  public void toplistShowsRowsHighlightsTheStoredBestAndReactivatesOnClose() throws Exception {
    server = ToplistServer.forApp(context, 10);
    server.add("robobot", "android", "Bob", 1500);
    server.add("robobot", "android", "Ann", 300);
    // Zed is in the category "other", so the list shown holds two rows, not three.
    server.add("other", "android", "Zed", 900);
    // Stored before Host starts the app, so the app finds Ann's 300 and highlights that row.
    context.getSharedPreferences("PinballDB", 0).edit().putString("best-highlight-name", "Ann")
        .putLong("best-highlight-score", 300).commit();
    Host host = new Host();

    host.engine.showHighScoreList();
    host.settle();
    Dialog toplist = ShadowDialog.getLatestDialog();
    assertEquals(2, ((ListView) toplist.findViewById(R.id.toplist)).getAdapter().getCount());
    assertEquals(" 1. Bob 1.500", row(toplist, 0));
    assertEquals(" 2. Ann 300 *", row(toplist, 1));

    // Clears what the engine got so far, so the check below sees only messages sent after the back
    // click.
    host.engine.takeReceived();
    toplist.findViewById(R.id.toplist_back).performClick();
    host.settle();
    assertTrue(host.engine.takeReceived().contains("ui:activate []"));
  }

  @Test
  public void toplistWithTheServerDownShowsNetworkError() {
    // No server is started, so the app's request to the setting's port fails.
    Host host = new Host();

    host.engine.showHighScoreList();
    host.settle();

    assertEquals("Network error", text(ShadowDialog.getLatestDialog(), R.id.toplist_title_err));
  }

  @Test
  public void messageSignsItsPairsWithSpacesAsPercent20InHex() throws Exception {
    SecretKeySpec key = new SecretKeySpec("k".getBytes("utf-8"), "HmacSHA1");
    // putEncoded keeps "Ann B" as given for toString but signs it URL-encoded, with a space as %20
    // rather than +.
    Backend.Message msg = new Backend.Message().put("score", "7").putEncoded("name", "Ann B");
    msg.sign(key);

    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(key);
    StringBuilder hex = new StringBuilder();
    // The signed text is the pairs in put order, joined by &. %02x turns each byte, including
    // negative ones, into two lower-case hex digits.
    for (byte b : mac.doFinal("score=7&name=Ann%20B".getBytes("utf-8"))) {
      hex.append(String.format("%02x", b));
    }
    // HMAC-SHA1 gives 20 bytes, so the hex string is 40 digits long.
    assertEquals(40, hex.length());
    assertEquals("score: 7\nname: Ann B\nsig: " + hex + "\n", msg.toString());
  }
}
