/*
 * Holds one game's settings as public fields, among them the display name, scene, toplist category
 * and name, and the leaderboard resource layout that setupPinballConfig fills in.
 */
package se.valranor.pinball;

import se.valranor.pinball.common.Leaderboard;

/**********************************************************************
 * Interfacing the configuration
 *
 **********************************************************************/

public class PinballGameConfig {
  public String gameType;
  public String gameLogicExtra;
  public String displayName;
  public String menuGraphics;
  public String scene;
  public Leaderboard.LeaderboardLayout layout;
  public String toplistCategory;
  public String toplistName;
}
