package game.screens;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game as MicroEmulator runs it, with no window: keys go to the MIDlet's screen,
 * and what the game holds is read back from the canvas.
 */
public class Phone {
  /**
   * Key codes sent for the left and right soft keys.
   */
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;
  /** The suite's classes and resources, as Maven builds them. */
  private static final String CLASSES = "target/classes";

  /** The MIDlet and its canvas, loaded by MicroEmulator's MIDlet class loader. */
  public final Object midlet;
  /**
   * These are kept as Object and reached by reflection, because MicroEmulator's MIDlet class
   * loader loads their classes.
   */
  public final Object screen;

  private Phone(Object midlet) {
    this.midlet = midlet;
    // The canvas is the MIDlet's "screen" field; start() waits until it is set.
    this.screen = field(midlet, "screen");
  }

  private static Field declared(Object object, String name) throws NoSuchFieldException {
    Field f = object.getClass().getDeclaredField(name);
    // This lets the tests read and write the canvas's private fields.
    f.setAccessible(true);
    return f;
  }

  private static Object field(Object object, String name) {
    try {
      return declared(object, name).get(object);
    } catch (Exception e) {
      // Reflection failures are wrapped so that getters and checks need no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  /** Starts mm.MainMidlet in a headless MicroEmulator with an empty record store. */
  public static Phone start() throws Exception {
    return start(null);
  }

  /** Starts the MIDlet again on the record store that this one used, as a phone keeps it. */
  public Phone startAgain() throws Exception {
    // an ended MIDlet hands the phone to MicroEmulator's launcher, which must not come after the new start
    waitFor(10000, "the launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    return start(MIDletBridge.getRecordStoreManager());
  }

  /** As Headless.main does it, with the record store handed over before the MIDlet starts. */
  private static Phone start(RecordStoreManager store) throws Exception {
    // This is the MIDlet running before this start, so the loop below does not take it for the new
    // one.
    Object before = MIDletBridge.getCurrentMIDlet();
    Headless headless = new Headless();
    // Headless keeps its emulator private. Reflection reaches it so the record store can be set
    // before initMIDlet.
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    Common emulator = (Common) field.get(headless);
    // A memory record store starts empty and lives in its manager, which startAgain hands on.
    emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", CLASSES, "mm.MainMidlet")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    if (store != null) {
      emulator.setRecordStoreManager(store);
    }
    emulator.initMIDlet(true);
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      Object current = MIDletBridge.getCurrentMIDlet();
      // Only a new mm.MainMidlet whose canvas already exists counts; the launcher is another
      // MIDlet.
      if (current != before && current != null && current.getClass().getName().equals("mm.MainMidlet")
          && field(current, "screen") != null) {
        return new Phone(current);
      }
      Thread.sleep(20);
    }
    throw new AssertionError("the MIDlet did not start");
  }

  /** Whether the MIDlet has ended. */
  public boolean ended() {
    // The MIDlet's screen is null once it has ended.
    return field(midlet, "screen") == null;
  }

  /** Ends the game loop, as Exit does, so that the next start runs alone. */
  public void stop() throws InterruptedException {
    if (ended()) {
      return;
    }
    set("running", false);
    waitFor(5000, "the MIDlet to end", () -> ended());
    Thread.sleep(200);
  }

  public Object get(String name) {
    return field(screen, name);
  }

  public int num(String name) {
    return ((Number) get(name)).intValue();
  }

  public void set(String name, Object value) {
    try {
      declared(screen, name).set(screen, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int state() {
    return num("state");
  }

  /** Waits until the game is in one of the states, or fails. */
  public void waitState(int... states) throws InterruptedException {
    waitFor(20000, "state " + Arrays.toString(states), () -> {
      for (int s : states) {
        if (state() == s) return true;
      }
      return false;
    });
  }

  public interface Check {
    boolean ok() throws Exception;
  }

  public void waitFor(long ms, String what, Check check) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    try {
      // The check runs before the deadline is tested, so it always runs at least once.
      while (!check.ok()) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
        }
        Thread.sleep(10);
      }
    } catch (InterruptedException | AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** A key pressed and released, with a frame or two between, as a finger does. */
  public void tap(int key) throws InterruptedException {
    hold(key, 60);
  }

  public void hold(int key, long ms) throws InterruptedException {
    press(key);
    Thread.sleep(ms);
    release(key);
    // The pause after the release keeps the next press from being read together with this one.
    Thread.sleep(60);
  }

  public void press(int key) throws InterruptedException {
    display().keyPressed(key);
    // Waiting after each key means the key has been handled before a test reads a field.
    handled();
  }

  public void release(int key) throws InterruptedException {
    display().keyReleased(key);
    handled();
  }

  /** Keys go where the phone's buttons send them: to MicroEmulator's event thread, which also paints. */
  private DisplayAccess display() {
    return MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
  }

  /** Waits until the event thread has handled what was sent before. */
  private void handled() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs after the events queued before it, so the latch opens only once the key
    // has gone through.
    Display.getDisplay((MIDlet) midlet).callSerially(done::countDown);
    if (!done.await(10, TimeUnit.SECONDS)) {
      throw new AssertionError("the event thread did not handle the key (state " + state() + ")");
    }
  }

  /** The map column under the player's centre. */
  public int column() {
    // For example, playerX 78 gives (78 + 10) / 8 = 11.
    return (num("playerX") + 10) / 8;
  }

  /** The y of the player's feet in pixels. */
  public int feet() {
    // playerY keeps 12 fractional bits. For example, 183 << 12 gives feet at 183 + 17 = 200.
    return (num("playerY") >> 12) + 17;
  }

  /** Walks (key 4 or 6) until the player's centre is in the column. */
  public void walkTo(int column) throws InterruptedException {
    // The key is chosen once, so the walk must land on the column exactly or the wait times out.
    int key = column > column() ? '6' : '4';
    press(key);
    waitFor(15000, "column " + column, () -> column() == column);
    release(key);
    Thread.sleep(60);
  }

  /** Climbs (key 2 or 8) until the player's feet are at y. */
  public void climbTo(int feet) throws InterruptedException {
    // A smaller y is higher, so key 2 climbs up.
    int key = feet < feet() ? '2' : '8';
    press(key);
    // playerAction 0 means the climb has ended, not just passed through that height.
    waitFor(15000, "feet at " + feet, () -> feet() == feet && num("playerAction") == 0);
    release(key);
    Thread.sleep(60);
  }

  /** Keeps the monkey and the trees still, so that a walk is not cut short by chance. */
  public void calm() {
    set("monkeyTimer", Long.MAX_VALUE / 2);
    long[] times = (long[]) get("spriteLastTime");
    byte[] types = (byte[]) get("spriteType");
    int count = num("spriteCount");
    // Only the first spriteCount entries are in use.
    for (int n = count - 1; n >= 0; n--) {
      if (types[n] == 2 || types[n] == 3) {
        times[n] = Long.MAX_VALUE / 2;
      }
    }
  }

  /** One record of the game's record store "record". */
  public String record(int id) throws Exception {
    // false means the store must already exist, since the game creates it.
    RecordStore store = RecordStore.openRecordStore("record", false);
    try {
      // The bytes are read with the default charset, as setRecord writes them.
      return new String(store.getRecord(id));
    } finally {
      store.closeRecordStore();
    }
  }

  /** Records first to last of the store. */
  public List<String> records(int first, int last) throws Exception {
    List<String> list = new ArrayList<String>();
    // Both ends are included, so records(4, 13) gives ten records.
    for (int id = first; id <= last; id++) {
      list.add(record(id));
    }
    return list;
  }

  /** Writes a record of the store, as an earlier session of the game would have left it. */
  public void setRecord(int id, String value) throws Exception {
    RecordStore store = RecordStore.openRecordStore("record", false);
    try {
      store.setRecord(id, value.getBytes(), 0, value.length());
    } finally {
      store.closeRecordStore();
    }
  }

  /** One of the game's 13 sound players. */
  public Player player(int n) {
    return ((Player[]) get("musicPlayers"))[n];
  }

  /** The menu entries on screen. */
  public String[] menu() {
    return (String[]) get("menuItems");
  }

  /** Moves the menu cursor to the entry and takes it. */
  public void choose(String entry) throws InterruptedException {
    int index = Arrays.asList(menu()).indexOf(entry);
    if (index < 0) {
      throw new AssertionError(entry + " is not in the menu " + Arrays.toString(menu()));
    }
    // Each 8 moves the cursor by one entry until it reaches the chosen one.
    while (num("menuIndex") != index) {
      tap('8');
    }
    tap('5');
  }

  /** From the menu: New game, the intro skipped with 0, until the player stands at the start of level 1. */
  public void newGame() throws InterruptedException {
    choose("New game");
    waitState(118);
    // The 0 is sent only once the intro picture exists, so the skip is not lost before the intro
    // has begun.
    waitFor(10000, "the intro", () -> get("introImage") != null);
    tap('0');
    play();
  }

  /** Waits for a level to load, keeps it calm, and waits until the boat has brought the player to the start. */
  public void play() throws InterruptedException {
    waitState(21);
    // The sprites exist only once state 21 has loaded them, and they must be stilled before play
    // in state 1 moves them.
    calm();
    waitState(1);
    waitFor(10000, "the boat", () -> !(Boolean) get("introPhase"));
    waitFor(3000, "the landing", () -> num("jumpVel") == 0 && num("playerAction") == 0);
  }

  /** From the start of a level, along the floors, ladders and lift, to the goal under the monkey. */
  public void climbToGoal() throws InterruptedException {
    climbToGoalFloor();
    walkTo(5);
  }

  /** From the start of a level up to the top of the last ladder. */
  public void climbToGoalFloor() throws InterruptedException {
    walkTo(16);
    climbTo(152);
    walkTo(4);
    climbTo(104);
    walkTo(8);
    rideLift();
    walkTo(16);
    climbTo(56);
  }

  /** Waits at the gap's left edge for the lift, rides it across, and steps off onto the far side. */
  public void rideLift() throws InterruptedException {
    // liftX 64 and 96 are 8 and 12 columns of 8 px. The player boards at column 9 and leaves at
    // column 13.
    waitFor(10000, "the lift at the left edge", () -> ((int[]) get("liftX"))[0] == 64);
    walkTo(9);
    waitFor(10000, "the lift at the right edge", () -> ((int[]) get("liftX"))[0] == 96);
    walkTo(13);
  }

  /** From the splash screens to the main menu. */
  public Phone toMenu() throws InterruptedException {
    // 119 is the title and 105 the menu.
    waitState(119);
    tap('5');
    waitState(105);
    return this;
  }
}
