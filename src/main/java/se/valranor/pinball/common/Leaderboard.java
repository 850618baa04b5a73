/*
 * Drives the end-of-game score submission dialog and the toplist dialog, using ScoreSubmitter on
 * AsyncTasks to fetch the toplist and post scores. Each fetch stores its result in recentToplist,
 * which the submit dialog and getRankForScore read to work out the player's place, and the submit
 * dialog appears only when that place fits within the list's maximum size. Submitting saves the
 * typed name to shared preferences, posts the score, and on success opens the toplist with the new
 * entry highlighted. The layout object supplies the resource ids, and the caller's Callback hears
 * when dialogs show and close.
 */
package se.valranor.pinball.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.Locale;

import se.valranor.pinball.lib.ScoreSubmitter;

public class Leaderboard {
  /**
   * Resource ids for the two dialogs and the list rows; every view lookup in this class goes
   * through these fields.
   */
  public static class LeaderboardLayout {
    public int OverlayDialog;
    public int id_finished_ButtonSubmit;
    public int id_finished_back;
    public int id_finished_nameField;
    public int id_finished_rank;
    public int id_finished_score;
    public int id_finished_subtitle;
    public int id_finished_subtitle_res;
    public int id_leaderboard_item_name;
    public int id_leaderboard_item_rank;
    public int id_leaderboard_item_score;
    public int id_toplist;
    public int id_toplist_back;
    public int id_toplist_error;
    public int id_toplist_progress;
    public int id_toplist_subtitle;
    public int id_toplist_subtitle_res;
    public int layout_leaderboard;
    public int layout_submit_score;
    public int leaderboard_item;
    public int style_highlighted;
  }
  /**
   * onShow fires once a dialog is on screen with content; onDismiss fires whenever the submit or
   * toplist dialog closes, whether by back, submit or cancel.
   */
  public interface Callback {
    public void onDismiss();
    public void onShow();
  }

  /**
   * Kept so cancelAsyncTasks can stop the latest fetch; each withToplist call replaces it.
   */
  private AsyncTask<Void, Void, ScoreSubmitter.Toplist> toplistFetcherTask;
  private AsyncTask<Void, Void, ScoreSubmitter.SubmitResult> scoreTask;

  /**
   * The open submit dialog; set to null when it is closed through its own buttons.
   */
  private Dialog submitDialog;
  private Dialog toplistDialog;

  /**
   * Last fetched toplist, null before the first fetch completes and after any fetch that failed,
   * since withToplist stores the null result too.
   */
  ScoreSubmitter.Toplist recentToplist;

  private LeaderboardLayout layout;
  private Context context;
  private String displayName;
  private String toplistCategory;
  private ScoreSubmitter scoreSubmitter;

  public Leaderboard(Context ctx, LeaderboardLayout newlayout, String disp, String category, String toplistName) {
    layout = newlayout;
    this.context = ctx;
    displayName = disp;
    toplistCategory = category;
    // One submitter serves both fetching and submitting for this category and list name.
    scoreSubmitter = new ScoreSubmitter(toplistCategory, toplistName);
  }

  /**
   * Groups digits in threes from the right with dots by walking the digits backwards and reversing
   * at the end, so 1234567 builds "765.432.1" and returns "1.234.567"; the i!=n-1 check stops a
   * dot before the leading digit, so 123456 gives "123.456".
   */
  public static String formatScore(long score) {
    String s = Long.toString(score);
    StringBuffer sb = new StringBuffer();
    int n = s.length();
    for(int i=0;i<n;i++) {
      sb.append(s.charAt(n-i-1));
      if (i%3==2 && i!=n-1) sb.append('.');
    }
    return sb.reverse().toString();
  }

  /**
   * Closes any submit dialog already open, then shows the new one, fetching the toplist first when
   * none is cached.
   */
  public void showSubmitDialog(final long score, final Callback callback) {
    if (submitDialog != null)
      submitDialog.dismiss();
    if (recentToplist == null) {
      withToplist(new Runnable() { public void run() {
          showSubmitDialogWithToplistInfo(score, recentToplist, callback);
        }});
    } else
      showSubmitDialogWithToplistInfo(score, recentToplist, callback);
  }

  public void refreshRecentToplist() {
    withToplist(new Runnable() { public void run() {
        // just a dummy fetch to refresh 'recentTopList'
      } });
  }

  /**
   * Returns without showing anything, and without calling the callback, when there is no toplist
   * or the score would not make the list.
   */
  private void showSubmitDialogWithToplistInfo(final long score, ScoreSubmitter.Toplist toplist, final Callback callback) {
    if (toplist == null)
      return;

    // Place is one plus the number of entries strictly above the score, so ties rank with the
    // existing entry: for entries 500, 300, 100 a score of 300 gets place 2.
    long place = 1;
    for(ScoreSubmitter.ToplistEntry e : toplist.entries)
      if (score < e.score) place++;

    if (place > toplist.maxSize)
      return;

    submitDialog = new Dialog(context, layout.OverlayDialog);
    submitDialog.setContentView(layout.layout_submit_score);
    submitDialog.setCancelable(true);
    // Dismissal by back, submit or cancel all reach the caller through this single listener.
    submitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
          callback.onDismiss();
        }
      });

    SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
    String lastUsedName = settings.getString("toplist-user-name", null);
    if (lastUsedName != null)
      ((TextView)submitDialog.findViewById(layout.id_finished_nameField)).setText(lastUsedName);

    TextView textSubTitle = (TextView)submitDialog.findViewById(layout.id_finished_subtitle);
    String subtitle = context.getText(layout.id_finished_subtitle_res).toString();
    // The subtitle resource is a format string filled with the list's maximum size.
    textSubTitle.setText(String.format(Locale.US, subtitle, toplist.maxSize));

    TextView textPlace = (TextView)submitDialog.findViewById(layout.id_finished_rank);
    textPlace.setText(String.format(Locale.US, "%d", place));

    TextView textScore = (TextView)submitDialog.findViewById(layout.id_finished_score);
    textScore.setText(formatScore(score));

    final EditText nameField = (EditText)submitDialog.findViewById(layout.id_finished_nameField);
    final Button submit = (Button)submitDialog.findViewById(layout.id_finished_ButtonSubmit);

    nameField.setOnEditorActionListener(new OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Treats the keyboard's done, next or send action, or a hardware Enter, as finishing the
          // name: the keyboard is hidden and focus moves to the submit button.
          if (actionId == EditorInfo.IME_ACTION_DONE
              || actionId == EditorInfo.IME_ACTION_NEXT
              || actionId == EditorInfo.IME_ACTION_SEND
              || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
              InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
              if (imm != null)
                imm.hideSoftInputFromWindow(nameField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
              submit.requestFocus();
            }
          // Returning false lets the default editor action handling run as well.
          return false;
        }
      });

    Button back = (Button)submitDialog.findViewById(layout.id_finished_back);
    back.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          submitDialog.dismiss();
          submitDialog = null;
        }
      });
    submit.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          // Disabling the field keeps the name from changing while it is read and saved.
          TextView nameView = (TextView)submitDialog.findViewById(layout.id_finished_nameField);
          nameView.setEnabled(false);
          String name = nameView.getText().toString();

          SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
          Editor editor = settings.edit();
          editor.putString("toplist-user-name", name);
          // The name is saved before the upload, so the next dialog is prefilled even if the
          // submission fails.
          editor.commit();

          submitDialog.dismiss();
          submitDialog = null;

          submitScore(submitDialog, name, score, callback);
        }
      });
    // A first-time player starts in the name field, with the keyboard forced open in portrait; a
    // returning player's saved name is prefilled and focus goes straight to submit.
    if (lastUsedName == null) {
      nameField.requestFocus();
      if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        submitDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      }
    } else {
      submit.requestFocus();
    }
    submitDialog.show();
    callback.onShow();
  }

  /**
   * Posts the score on a background thread; onPostExecute then runs on the UI thread and either
   * shows the toplist or an error alert.
   */
  void submitScore(final Dialog dialog, final CharSequence name, final long score, final Callback callback) {
    scoreTask = new AsyncTask<Void, Void, ScoreSubmitter.SubmitResult>() {
      @Override
      protected ScoreSubmitter.SubmitResult doInBackground(Void... params) {
        return scoreSubmitter.submit(context, name.toString(), String.valueOf(score));
      }
      @Override
      protected void onPostExecute(ScoreSubmitter.SubmitResult result) {
        // A non-null identifier marks a successful submission; it is passed on so the toplist,
        // refetched first, highlights the new entry.
        if (result.identifier != null) {
          showToplist(result.identifier, true, callback);
        }
        else {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setMessage("Failed to submit score")
            .setNeutralButton("Ok", null);
          AlertDialog alert = builder.create();
          alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
              public void onDismiss(DialogInterface alertDialog) {
              }
            }); 
          alert.show();        
        }
      }
    };
    scoreTask.execute((Void)null);
  }

  /**
   * Fetches the toplist in the background, turning any exception into a null result, then stores
   * that result in recentToplist on the UI thread before running cb, so cb always sees the fresh
   * value, null included.
   */
  void withToplist(final Runnable cb) {
    toplistFetcherTask = new AsyncTask<Void, Void, ScoreSubmitter.Toplist>() {
        @Override
        protected ScoreSubmitter.Toplist doInBackground(Void... arg0) {
          ScoreSubmitter.Toplist toplist;
          try {
            toplist = scoreSubmitter.toplist(context);
          } catch(Exception e) {
            Log.e("nena", "Failed to fetch toplist: "+e);
            e.printStackTrace();
            toplist = null; // connection failed
          }
          return toplist;
        }
        @Override
        protected void onPostExecute(ScoreSubmitter.Toplist newToplist) {
          recentToplist = newToplist;
          cb.run();
        }
      };
    toplistFetcherTask.execute((Void)null);
  }


  /**
   * The toplist dialog is created and shown at once with its progress view, then filled either
   * after a new fetch or from the cached list; without refresh and with no cache it shows the
   * connect-failed message.
   */
  public void showToplist(final Integer highlight, final boolean refresh, final Callback callback) {
    if (toplistDialog != null) {
      toplistDialog.dismiss();
    }

    toplistDialog = createToplistDialog();
    toplistDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
          callback.onDismiss();
        }
      });

    if (refresh) {
      withToplist(new Runnable() { public void run() {
        fillToplistEntries(highlight, recentToplist, callback); }
      });
    } else
      fillToplistEntries(highlight, recentToplist, callback);
  }

  /**
   * Assigns the new dialog to toplistDialog before returning it, so the back button's listener
   * dismisses this dialog.
   */
  private Dialog createToplistDialog() {
    toplistDialog = new Dialog(context, layout.OverlayDialog);
    toplistDialog.setContentView(layout.layout_leaderboard);
    toplistDialog.setCancelable(true);
    Button back = (Button)toplistDialog.findViewById(layout.id_toplist_back);
    back.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          toplistDialog.dismiss();
        }
      });
    toplistDialog.findViewById(layout.id_toplist_back).requestFocus();
    toplistDialog.show();
    return toplistDialog;
  }

  /**
   * Hides the progress view first in every case; the two error branches only set the error text
   * and never call callback.onShow.
   */
  private void fillToplistEntries(final Integer inHighlight, final ScoreSubmitter.Toplist toplist, final Callback callback) {
    toplistDialog.findViewById(layout.id_toplist_progress).setVisibility(View.INVISIBLE);
    if (toplist==null) {
      ((TextView)toplistDialog.findViewById(layout.id_toplist_error)).setText("<connect failed>");
    } else if (toplist.maxSize == -1) {
      ((TextView)toplistDialog.findViewById(layout.id_toplist_error)).setText("Network error");
    } else {
      ListView lv = (ListView)toplistDialog.findViewById(layout.id_toplist);
      String msg = context.getString(layout.id_toplist_subtitle_res);
      ((TextView)toplistDialog.findViewById(layout.id_toplist_subtitle)).setText(String.format(msg, toplist.maxSize));
      // A one-element array so the adapter below can read the highlight chosen after this point
      // through a final reference.
      final Integer[] highlightBox = new Integer[] {inHighlight};
      if (inHighlight == null) {
        // Highlight the stored best entry if it is on the list
        SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
        final String name = settings.getString("best-highlight-name", null);
        final long score = settings.getLong("best-highlight-score", 0);
        // With no highlight given, the stored best entry is highlighted only if an entry on the
        // current list has the same name and score.
        if (name != null && score > 0) {
          ArrayList<ScoreSubmitter.ToplistEntry> entries = toplist.entries;
          for(int i=0;i<entries.size();i++) {
            ScoreSubmitter.ToplistEntry entry = entries.get(i);
            if (entry.name.equals(name) && entry.score == score) {
              highlightBox[0] = entry.identifier;
              break;
            }
          }
        }
      }

      lv.setAdapter(new ArrayAdapter<ScoreSubmitter.ToplistEntry>(context, layout.leaderboard_item, layout.id_leaderboard_item_name, toplist.entries) {
          public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row for every position instead of reusing convertView, so a
            // highlight style cannot carry over to another row.
            View view = View.inflate(context, layout.leaderboard_item, null);
            ScoreSubmitter.ToplistEntry entry = toplist.entries.get(position);

            ((TextView)view.findViewById(layout.id_leaderboard_item_rank)).setText(String.format(Locale.US, "%2d.", position+1));

            TextView name = (TextView)view.findViewById(layout.id_leaderboard_item_name);
            name.setText(entry.name);

            TextView score = (TextView)view.findViewById(layout.id_leaderboard_item_score);
            // Pads the dotted score on the left to 15 characters so scores line up to the right.
            score.setText(String.format("%15s", formatScore(toplist.entries.get(position).score)));

            if (highlightBox[0] != null && entry.identifier == highlightBox[0]) {
              name.setTextAppearance(context, layout.style_highlighted);
              score.setTextAppearance(context, layout.style_highlighted);
            }
            return view;
          }
        });

      if (highlightBox[0] != null) {
        ArrayList<ScoreSubmitter.ToplistEntry> entries = toplist.entries;
        for(int i=0;i<entries.size();i++) {
          ScoreSubmitter.ToplistEntry entry = entries.get(i);
          if (entry.identifier == highlightBox[0]) {
            SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
            long lastScore = settings.getLong("best-highlight-score", 0);
            // The highlighted entry becomes the stored best only when its score beats the one
            // already stored, which reads as 0 when none is.
            if (entry.score > lastScore) {
              Editor editor = settings.edit();
              editor.putString("best-highlight-name", entry.name);
              editor.putLong("best-highlight-score", entry.score);
              editor.commit();
            }
            // Scrolls so that up to three rows show above the highlighted one: index 10 selects
            // row 7, while indexes 0 to 3 select row 0.
            lv.setSelection(i>3 ? i-3 : 0);
            break;
          }
        }
      }

      toplistDialog.findViewById(layout.id_toplist_back).requestFocus();
      toplistDialog.show();
      callback.onShow();
    }
  }

  /**
   * Cancels only the toplist fetch; a score submission already running is not stopped here.
   */
  public void cancelAsyncTasks() {
    if (toplistFetcherTask != null) {
      toplistFetcherTask.cancel(true);
    }
  }

  /**
   * Counts rank the same way as the submit dialog, from the cached list, and returns -1 when no
   * list is cached.
   */
  public int getRankForScore(long score) {
    if (recentToplist == null) return -1;
    int playerRank = 1;
    for(ScoreSubmitter.ToplistEntry e : recentToplist.entries)
      if (score < e.score)
        playerRank++;

    // A rank is out of range only when it exceeds both the entry count and maxSize: with maxSize
    // 10, four entries all above the score give rank 5, which is returned, while ten such entries
    // give 11 and -1.
    if (playerRank > recentToplist.entries.size() && playerRank > recentToplist.maxSize)
      return -1; // not within range

    return playerRank;
  }
}
