/*
 * Checks the single rules that the game rests on by calling its classes and canvas methods
 * directly, or by setting canvas fields through reflection, while a headless MIDlet runs. Each
 * test starts the game through Phone so that the record store and the suite's resources are in
 * place; ScoreStore, the text wrapping and the line reader are then used on their own. Chance is
 * fixed with steady() and timers are forced to zero, so a barrel comes when the test needs it. The
 * After method stops whichever MIDlet a test left running.
 */
package game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

import mm.utils.ScoreStore;

/** The rules that the jobs rest on, each through the game's own code in MicroEmulator. */
public class RulesTest {
  private Phone phone;

  @After
  public void stop() throws Exception {
    if (phone != null) {
      phone.stop();
    }
  }

  /** A Random that always answers 1: the monkey throws a barrel at each turn, and barrels roll straight on. */
  private static Random steady() {
    // Only the no-argument nextInt is overridden, so the fixed answer reaches only code that calls
    // that form.
    return new Random() {
      public int nextInt() {
        return 1;
      }
    };
  }

  @Test
  public void rankingPutsAnEqualScoreBelowAndTakesTheLastPlaceOnlyWhenHigher() throws Exception {
    phone = Phone.start().toMenu();
    ScoreStore store = new ScoreStore();
    try {
      // findRank gives the index a score would take; a score equal to the top 60 ranks below it,
      // at index 1.
      assertEquals(1, store.findRank(60));
      store.insertScore("EQUAL", 60);
      // The older 60 keeps index 0 with its name "___", and the new entry sits under it.
      assertEquals("60", store.readScore(0));
      assertEquals("___", store.readName(0));
      assertEquals("EQUAL", store.readName(1));
      // -1 means no place: 30 only equals the last score, while 31 beats it and takes index 4.
      assertEquals(-1, store.findRank(30));
      assertEquals(4, store.findRank(31));
      store.insertScore("LAST", 31);
      assertEquals("31", store.readScore(4));
      assertEquals("LAST", store.readName(4));
      // Index 3 still holds 40, so 31 replaced the last entry without shifting the others.
      assertEquals("40", store.readScore(3));
      // Inserting a score with no rank leaves the table as it was.
      store.insertScore("NONE", 30);
      assertEquals("LAST", store.readName(4));
    } finally {
      store.close();
    }
  }

  @Test
  public void levelsAreReadFromTheirOwnBlocksOfMapDat() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    assertLevel(0);
    // "11" in record 1 makes Continue load the last level's block after the restart.
    phone.setRecord(1, "11");
    phone.stop();
    phone = phone.startAgain().toMenu();
    phone.choose("Continue");
    phone.play();
    assertLevel(11);
  }

  private void assertLevel(int level) {
    assertEquals(level, phone.num("level"));
    // the height is stored doubled
    assertEquals(22, phone.num("mapWidth"));
    assertEquals(27, phone.num("mapHeight"));
    // pixelHeight is mapHeight times 8: 27 * 8 = 216.
    assertEquals(27 * 8, phone.num("pixelHeight"));
    // each level's block has its bonus one column further right
    assertEquals(8 * (6 + level), spriteX(7));
    // the second tree and the monkey's first marker are written from 'a' up: 'a' is '2', 'd' is '4'
    assertEquals(8 * 17, spriteX(3));
    // mapData is stored row by row, 22 bytes per row, so row 7, column 6 is at 7 * 22 + 6 = 160.
    assertEquals('4', ((byte[]) phone.get("mapData"))[7 * 22 + 6]);
    // the goal under the monkey
    assertEquals(';', ((byte[]) phone.get("mapData"))[7 * 22 + 4]);
    assertEquals(45, ((Image[]) phone.get("tileImages")).length);
  }

  /**
   * Returns the x of the first sprite of that type in sprite order, or fails if there is none.
   */
  private int spriteX(int type) {
    byte[] types = (byte[]) phone.get("spriteType");
    for (int n = 0; n < phone.num("spriteCount"); n++) {
      if (types[n] == type) {
        return ((int[]) phone.get("spriteX"))[n];
      }
    }
    throw new AssertionError("no sprite of type " + type);
  }

  @Test
  public void aCollapsingFloorDropsAfterItIsSteppedOn() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    phone.walkTo(16);
    phone.climbTo(152);
    byte[] tiles = (byte[]) phone.get("tileIndices");
    // tileIndices is stored row by row as well: 19 * 22 + 1 = 419 is row 19, column 1, tile 8
    // before anyone steps on it.
    assertEquals(8, tiles[19 * 22 + 1]);
    phone.walkTo(1);
    // The array was fetched once and is the canvas's own, so polling it sees the game's changes.
    phone.waitFor(3000, "the floor to fall", () -> tiles[19 * 22 + 1] == 2);
    phone.waitFor(5000, "the player to fall with it", () -> phone.num("lives") == 2);
  }

  @Test
  public void aLiftCarriesThePlayerAcrossTheGap() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    phone.walkTo(16);
    phone.climbTo(152);
    phone.walkTo(4);
    phone.climbTo(104);
    phone.walkTo(8);
    phone.waitFor(10000, "the lift at the left edge", () -> ((int[]) phone.get("liftX"))[0] == 64);
    phone.walkTo(9);
    assertEquals(0, phone.num("liftIndex"));
    int playerX = phone.num("playerX");
    int liftX = ((int[]) phone.get("liftX"))[0];
    // Over 400 ms the player's x moves by exactly the lift's, which shows the lift carries the
    // player and the player is not walking.
    Thread.sleep(400);
    int moved = ((int[]) phone.get("liftX"))[0] - liftX;
    assertTrue(moved > 0);
    assertEquals(playerX + moved, phone.num("playerX"));
    assertEquals(104, phone.feet());
    phone.waitFor(10000, "the lift at the right edge", () -> ((int[]) phone.get("liftX"))[0] == 96);
    phone.walkTo(13);
    assertEquals(-1, phone.num("liftIndex"));
    assertEquals(104, phone.feet());
    assertEquals(3, phone.num("lives"));
  }

  @Test
  public void aBarrelScoresDuringThePowerUpAndKillsAfterIt() throws Exception {
    phone = Phone.start().toMenu();
    phone.newGame();
    phone.climbToGoalFloor();
    assertTrue(phone.player(4).getState() != Player.STARTED);
    phone.walkTo(10);
    assertTrue((Boolean) phone.get("powerUp"));
    phone.waitFor(2000, "the power-up's loop", () -> phone.player(4).getState() == Player.STARTED);
    // A steady Random and a zero monkeyTimer make the monkey throw a barrel right away.
    phone.set("random", steady());
    phone.set("monkeyTimer", 0L);
    // The first 500 is the score already held on reaching this floor; the second is for the
    // smashed barrel.
    phone.waitFor(5000, "a barrel smashed", () -> phone.num("score") == 500 + 500);
    assertEquals(3, phone.num("lives"));
    phone.waitFor(15000, "the power-up to end and a barrel to hit", () -> phone.num("lives") == 2);
    assertFalse((Boolean) phone.get("powerUp"));
  }

  @Test
  public void textIsWrappedIntoPagesThatRememberWhereTheNextStarts() throws Exception {
    phone = Phone.start().toMenu();
    Graphics g = Image.createImage(176, 220).getGraphics();
    Method wrap = phone.screen.getClass().getMethod("drawWrappedText",
        Graphics.class, String.class, int.class, int.class, int.class, int.class, int.class, int.class);
    int[] offsets = new int[30];
    java.util.Arrays.fill(offsets, -1);
    phone.set("menuWrapOffsets", offsets);
    // Short text returns 0; the long text returns one more than the page passed in while text is
    // left over.
    assertEquals(0, wrap.invoke(phone.screen, g, "#C2Title#n#C1one line", 5, 3, 166, 200, 0, 17));
    StringBuilder text = new StringBuilder("#C1");
    for (int word = 0; word < 120; word++) {
      text.append("word").append(word).append(' ');
    }
    String long_ = text.toString().trim();
    assertEquals(1, wrap.invoke(phone.screen, g, long_, 5, 3, 166, 200, 0, 17));
    int next = offsets[1];
    assertTrue(next > 0);
    // The next page starts right after a space, so no word is split across pages.
    assertEquals(' ', long_.charAt(next - 1));
    assertEquals(2, wrap.invoke(phone.screen, g, long_, 5, 3, 166, 200, 1, 17));
    assertTrue(offsets[2] > next);
    // a page that breaks while the text is grey keeps the grey for the next page
    assertEquals(1, wrap.invoke(phone.screen, g, "#C2" + long_.substring(3), 5, 3, 166, 200, 0, 17));
    assertTrue(offsets[1] < 0);
  }

  @Test
  public void textLinesEndAtLineFeedsWithoutCarriageReturnsAndTheLastNeedsNone() throws Exception {
    phone = Phone.start().toMenu();
    Method readLine = phone.screen.getClass().getMethod("readLine", InputStream.class);
    // The carriage returns are dropped, a blank line reads as "", é is decoded as UTF-8, the last
    // line needs no line feed, and null marks the end.
    InputStream in = new ByteArrayInputStream("first\r\n\r\nsecond é\nlast".getBytes("UTF-8"));
    assertEquals("first", readLine.invoke(phone.screen, in));
    assertEquals("", readLine.invoke(phone.screen, in));
    assertEquals("second é", readLine.invoke(phone.screen, in));
    assertEquals("last", readLine.invoke(phone.screen, in));
    assertNull(readLine.invoke(phone.screen, in));
    String[] texts = (String[]) phone.get("texts");
    assertEquals(27, texts.length);
    assertEquals("ABC", texts[26]);
  }
}
