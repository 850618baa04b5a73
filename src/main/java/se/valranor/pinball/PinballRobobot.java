/*
 * Extends the shared pinball activity so that, after the base setup, the game config gets a
 * leaderboard layout built from this app's own style, layout, view and string resources.
 */
package se.valranor.pinball;

import java.io.IOException;

import se.valranor.pinball.common.Leaderboard;
import se.valranor.pinball.common.PinballActivity;
import se.valranor.pinball.robobot.R;

public class PinballRobobot extends PinballActivity
{
  /**
   * Runs the base setup first and only then assigns cfg.layout, so any layout the base call set is
   * replaced by this one.
   */
  public void setupPinballConfig(PinballGameConfig cfg) throws IOException {
    super.setupPinballConfig(cfg);

    Leaderboard.LeaderboardLayout layout = new Leaderboard.LeaderboardLayout();
    layout.OverlayDialog=R.style.OverlayDialog;
    layout.id_finished_back=R.id.finished_back;
    layout.id_finished_ButtonSubmit=R.id.finished_ButtonSubmit;
    layout.id_finished_rank=R.id.finished_rank;
    layout.id_finished_score=R.id.finished_score;

    // The subtitle view is the title3 view, and its string is a format that Leaderboard fills with
    // the toplist's maximum size.
    layout.id_finished_subtitle=R.id.finished_title3;
    layout.id_finished_subtitle_res=R.string.finished_title3_fmt;

    layout.id_finished_nameField=R.id.finished_nameField;
    layout.id_leaderboard_item_name=R.id.leaderboard_item_name;
    layout.id_leaderboard_item_rank=R.id.leaderboard_item_rank;
    layout.id_leaderboard_item_score=R.id.leaderboard_item_score;
    layout.style_highlighted=R.style.Leaderboard_Item_Highlighted;
    layout.layout_submit_score=R.layout.submit_score;
    layout.layout_leaderboard=R.layout.leaderboard;
    layout.leaderboard_item=R.layout.leaderboard_item;
    layout.id_toplist=R.id.toplist;
    layout.id_toplist_back=R.id.toplist_back;
    layout.id_toplist_subtitle=R.id.toplist_title2;
    // Same pattern as the submit dialog: this format string gets the toplist's maximum size when
    // the toplist dialog is filled.
    layout.id_toplist_subtitle_res=R.string.toplist_title2_fmt;
    layout.id_toplist_error=R.id.toplist_title_err;
    layout.id_toplist_progress=R.id.toplist_progress;

    cfg.layout = layout;
  }
}
