/*
 * Drives the game end to end through Phone: each test starts a headless MIDlet, moves it on by
 * tapping or holding keys and by walking and climbing the player, then reads the canvas's fields
 * and the record store "record" to check the result. The game loop runs on its own thread, so each
 * step waits by polling a condition instead of assuming timing. States are read as the bare
 * numbers in the canvas's state field. The Phone in the field is shared by a test and the After
 * method, which stops whichever MIDlet the test left running so that the next start runs alone.
 */
package game.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The jobs of the game, each played through MicroEmulator as a player would. */
public class MonkeyCanvasTest {
  /**
   * Replaced whenever a test restarts the MIDlet, so the After method always stops the latest one.
   */
  private Phone phone;

  @After
  public void stop() throws Exception {
    // Null when Phone.start failed; calling stop then would bury that failure under a
    // NullPointerException.
    if (phone != null) {
      phone.stop();
    }
  }

  @Test
  public void startShowsSplashTitleThenMenuWithoutContinue() throws Exception {
    phone = Phone.start();
    List<Integer> seen = new ArrayList<Integer>();
    phone.waitFor(20000, "the title", () -> {
      int state = phone.state();
      // A state is added only when it differs from the last one kept, so polls reading 120, 120,
      // 121, 119 give [120, 121, 119] and not one entry per poll.
      if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
        seen.add(state);
      }
      return state == 119;
    });
    assertEquals(Arrays.asList(120, 121, 119), seen);
    phone.tap('5');
    phone.waitState(105);
    // Music comes second because the record store starts empty; a saved level puts Continue in
    // that place.
    assertArrayEquals(new String[] {"New game", "Music", "Sound", "Help", "About", "High scores", "Exit"}, phone.menu());
  }

  @Test
  public void newGamePlaysTheIntroThenLevelOne() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    assertEquals(0, phone.num("level"));
    assertEquals(22, phone.num("mapWidth"));
    assertEquals(27, phone.num("mapHeight"));
    // column() is (playerX + 10) / 8, so 11 means playerX is between 78 and 85; feet() is (playerY
    // >> 12) + 17, so 200 means playerY >> 12 is 183.
    assertEquals(11, phone.column());
    assertEquals(200, phone.feet());
    assertEquals(3, phone.num("lives"));
    // Record 1 holds the saved level as text, "0" for the first level.
    assertEquals("0", phone.record(1));
  }

  @Test
  public void playWalksClimbsJumpsAndLosesLivesToFallsAndWater() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    phone.walkTo(16);
    phone.climbTo(152);
    // A one-element array lets the lambda keep the lowest feet value across polls, since a
    // captured local must be effectively final.
    int[] top = {152};
    phone.press('5');
    phone.waitFor(3000, "a jump and a landing", () -> {
      top[0] = Math.min(top[0], phone.feet());
      // Smaller y is higher, so a top at or below 144 means the feet rose at least 8 px above 152
      // before landing back on 152 with jumpVel 0.
      return top[0] <= 144 && phone.feet() == 152 && phone.num("jumpVel") == 0;
    });
    phone.release('5');
    assertEquals(3, phone.num("lives"));
    // off the first floor's right end: 48 px down to the dock
    phone.walkTo(20);
    phone.waitFor(5000, "a life lost to the fall", () -> phone.num("lives") == 2);
    // play() waits for the level to load again and the boat to bring the player in, which puts the
    // player back at column 11.
    phone.play();
    assertEquals(11, phone.column());
    // off the dock's left end into the water
    phone.walkTo(7);
    phone.waitFor(5000, "a life lost to the water", () -> phone.num("lives") == 1);
    phone.play();
    phone.walkTo(7);
    // Losing the last life leads to state 11, the same state that Quit game reaches.
    phone.waitState(11);
    assertEquals(0, phone.num("lives"));
  }

  @Test
  public void levelCompleteAddsTheTimeBonusShowsThePictureAndLoadsTheNextLevel() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    phone.climbToGoal();
    // Score and bonus are read in state 25, before the bonus is added, so the score in state 15
    // can be checked against their sum.
    phone.waitState(25);
    int score = phone.num("score");
    int bonus = phone.num("timeBonus");
    assertTrue(bonus > 0);
    phone.waitState(15);
    assertEquals(score + bonus, phone.num("score"));
    assertNotNull(phone.get("girlImage"));
    // The right soft key (code -7) leaves the picture; the next level then loads and record 1
    // becomes "1".
    phone.tap(Phone.SOFT_RIGHT);
    phone.play();
    assertEquals(1, phone.num("level"));
    assertEquals("1", phone.record(1));
  }

  @Test
  public void continueStartsAtTheSavedLevel() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    phone.climbToGoal();
    phone.waitState(15);
    phone.tap(Phone.SOFT_RIGHT);
    phone.play();
    // stop clears running and waits for the MIDlet to end; startAgain reuses its record store
    // manager, so the saved level survives the restart.
    phone.stop();
    phone = phone.startAgain().toMenu();
    assertEquals("Continue", phone.menu()[1]);
    phone.choose("Continue");
    phone.play();
    assertEquals(1, phone.num("level"));
    // Continue keeps only the level from record 1; lives and score start fresh.
    assertEquals(3, phone.num("lives"));
    assertEquals(0, phone.num("score"));
  }

  @Test
  public void pauseResumesOrQuitsToGameOver() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    // a call pauses the MIDlet, and startApp on its return goes on with the same game
    MIDletAccess access = MIDletBridge.getMIDletAccess((MIDlet) phone.midlet);
    access.pauseApp();
    access.startApp();
    // The MIDlet's public screen field still holds the same canvas, so the pause and start did not
    // build a new game.
    assertSame(phone.screen, phone.midlet.getClass().getField("screen").get(phone.midlet));
    // MicroEmulator shows the canvas again with showNotify, then hideNotify, which pauses the level
    phone.waitState(105);
    // nextState is 1, the state play() waits for, so Resume goes back to the level.
    assertEquals(1, phone.num("nextState"));
    assertArrayEquals(new String[] {"Resume", "Music", "Sound", "High scores", "Help", "Quit game"}, phone.menu());
    phone.choose("Resume");
    phone.waitState(1);
    // With the level running again, the right soft key opens the same pause menu.
    phone.walkTo(14);
    phone.tap(Phone.SOFT_RIGHT);
    phone.waitState(105);
    phone.choose("Quit game");
    phone.waitState(11);
    // From game over, taps pass through 111, the state that High scores shows, and back to the
    // menu, which now offers Continue.
    phone.tap('5');
    phone.waitState(111);
    phone.tap('5');
    phone.waitState(105);
    assertEquals("Continue", phone.menu()[1]);
  }

  @Test
  public void musicAndSoundSwitchesAreSavedByExitAndReadBackAtTheNextStart() throws Exception {
    phone = Phone.start().toMenu();
    phone.choose("Music");
    // Each choice flips the canvas's switch at once; the record store gets the values only when
    // Exit runs.
    assertFalse((Boolean) phone.get("musicOn"));
    phone.choose("Sound");
    assertFalse((Boolean) phone.get("sfxOn"));
    phone.choose("Exit");
    phone.waitFor(5000, "the MIDlet to end", () -> phone.ended());
    // Records 2 and 3 hold the two switches as text, "0" when off.
    assertEquals("0", phone.record(2));
    assertEquals("0", phone.record(3));
    phone = phone.startAgain().toMenu();
    assertFalse((Boolean) phone.get("musicOn"));
    assertFalse((Boolean) phone.get("sfxOn"));
    // Both switches came back off after the restart, and choosing Music turns it on, so the entry
    // toggles.
    phone.choose("Music");
    assertTrue((Boolean) phone.get("musicOn"));
  }

  @Test
  public void helpAndAboutPageForwardAndBackThenReturnToTheMenu() throws Exception {
    phone = Phone.start().toMenu();
    phone.choose("Help");
    phone.waitState(117);
    assertEquals(16, phone.num("menuText"));
    phone.waitFor(2000, "the first page", () -> phone.num("menuLines") > 0);
    phone.tap(Phone.SOFT_RIGHT);
    // The right soft key pages forward and the left one back, each moving counter by one.
    assertEquals(1, phone.num("counter"));
    phone.tap(Phone.SOFT_LEFT);
    assertEquals(0, phone.num("counter"));
    // Paging past the last page returns to the menu; the limit of 10 taps stops a stuck page from
    // looping forever, and the assertion after it then fails.
    for (int page = 0; page < 10 && phone.state() == 117; page++) {
      phone.tap(Phone.SOFT_RIGHT);
    }
    assertEquals(105, phone.state());
    phone.choose("About");
    phone.waitState(117);
    assertEquals(11, phone.num("menuText"));
    for (int page = 0; page < 10 && phone.state() == 117; page++) {
      phone.tap(Phone.SOFT_RIGHT);
    }
    assertEquals(105, phone.state());
  }

  @Test
  public void highScoresTakeARankingNameAndSkipTheEntryOtherwise() throws Exception {
    phone = Phone.start().toMenu();
    phone.choose("High scores");
    phone.waitState(111);
    // Leaving the table with 5 shows it returns to the menu with no name entry.
    phone.tap('5');
    phone.waitState(105);
    // a game that scores the bonus on the first floor
    phone.newGame();
    phone.walkTo(16);
    phone.climbTo(152);
    phone.walkTo(6);
    // Walking to column 6 on the floor at 152 picks up the bonus worth 500.
    assertEquals(500, phone.num("score"));
    // The left soft key opens the pause menu too.
    phone.tap(Phone.SOFT_LEFT);
    phone.choose("Quit game");
    phone.waitState(11);
    phone.tap('5');
    // A score of 500 ranks, so game over leads to 112, the name entry.
    phone.waitState(112);
    // These keys, then the right soft key, leave the name "AB" padded with spaces to six
    // characters, as the table below shows.
    phone.tap('8');
    phone.tap('6');
    phone.tap('8');
    phone.tap('8');
    phone.tap(Phone.SOFT_RIGHT);
    phone.waitState(111);
    // Records 4 to 13 alternate score and name for five ranks; 500 takes the top and pushes the
    // rest down.
    assertEquals(Arrays.asList("500", "AB    ", "60", "___", "50", "___", "40", "___", "30", "___"), phone.records(4, 13));
    phone.tap('5');
    phone.waitState(105);
    // a game that scores nothing goes straight to the table
    phone.newGame();
    phone.tap(Phone.SOFT_LEFT);
    phone.choose("Quit game");
    phone.waitState(11);
    phone.tap('5');
    // Every polled state is kept, so a flash of 112 on the way to the table would still be caught.
    List<Integer> seen = new ArrayList<Integer>();
    phone.waitFor(5000, "the table", () -> {
      seen.add(phone.state());
      return phone.state() == 111;
    });
    assertFalse(seen.contains(112));
    // Record 4 still holds 500: the zero score was never written.
    assertEquals("500", phone.record(4));
  }

  @Test
  public void theEndingFollowsTheTwelfthLevelThenTheHighScoreCheck() throws Exception {
    phone = Phone.start().toMenu();
    // Writing "11" to record 1 and restarting makes Continue load the twelfth level, index 11.
    phone.setRecord(1, "11");
    phone.stop();
    phone = phone.startAgain().toMenu();
    phone.choose("Continue");
    phone.play();
    assertEquals(11, phone.num("level"));
    phone.climbToGoal();
    phone.waitState(15);
    phone.tap(Phone.SOFT_RIGHT);
    phone.waitState(123);
    // Finishing that level writes "99" to record 1 as the ending starts in state 123.
    assertEquals("99", phone.record(1));
    // The ending's last picture sets playerAction to 40; tapping earlier could land on an earlier
    // picture.
    phone.waitFor(30000, "the ending's last picture", () -> phone.num("playerAction") == 40);
    phone.tap('5');
    phone.waitState(112);
    phone.tap(Phone.SOFT_RIGHT);
    phone.waitState(111);
    phone.tap('5');
    phone.waitState(105);
    // Music in second place shows that Continue is no longer offered after the ending.
    assertEquals("Music", phone.menu()[1]);
  }

  @Test
  public void aQueuedSoundPlaysOnlyWhenItsSwitchIsOn() throws Exception {
    phone = Phone.start();
    // Player 4 starts by itself on the way to the menu, before any key is pressed.
    phone.waitFor(10000, "the menu music", () -> phone.player(4).getState() == Player.STARTED);
    phone.toMenu();
    phone.choose("Music");
    phone.waitFor(2000, "the music to stop", () -> phone.player(4).getState() != Player.STARTED);
    // the click that ends a help page, sound 12, with Sound off and then on
    int unplayed = phone.player(12).getState();
    phone.choose("Sound");
    phone.choose("About");
    phone.waitState(117);
    phone.tap(Phone.SOFT_RIGHT);
    phone.waitState(105);
    // A fixed pause gives a queued sound time to start; an unchanged state afterwards shows
    // nothing played while Sound was off.
    Thread.sleep(300);
    assertEquals(unplayed, phone.player(12).getState());
    phone.choose("Sound");
    phone.choose("About");
    phone.waitState(117);
    phone.tap(Phone.SOFT_RIGHT);
    phone.waitFor(2000, "the click", () -> phone.player(12).getState() != unplayed);
  }
}
