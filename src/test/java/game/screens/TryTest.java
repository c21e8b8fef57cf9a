package game.screens;

import org.junit.Test;

public class TryTest {
  void show(Phone p, String what) {
    System.out.println(what + ": state " + p.state() + " col " + p.column() + " feet " + p.feet() + " lives " + p.get("lives") + " action " + p.get("playerAction") + " score " + p.get("score"));
  }
  @Test
  public void play() throws Exception {
    Phone p = Phone.start().toMenu();
    p.tap('5');
    p.waitState(118);
    p.waitFor(10000, "intro", () -> p.get("introImage") != null);
    p.tap('0');
    p.waitState(21);
    p.calm();
    p.waitState(1);
    p.waitFor(10000, "boat", () -> !(Boolean) p.get("introPhase"));
    p.waitFor(3000, "landed", () -> p.num("jumpVel") == 0 && p.num("playerAction") == 0);
    show(p, "start");
    p.walkTo(16); show(p, "ladder A");
    p.climbTo(152); show(p, "F1");
    p.walkTo(5); show(p, "ladder B");
    p.climbTo(104); show(p, "F2");
    p.walkTo(8); show(p, "gap");
    p.waitFor(5000, "lift left", () -> ((int[]) p.get("ladderX"))[0] == 64);
    p.walkTo(9); show(p, "on lift " + p.get("liftIndex"));
    p.waitFor(5000, "lift right", () -> ((int[]) p.get("ladderX"))[0] == 96);
    p.walkTo(13); show(p, "off lift");
    p.walkTo(16); show(p, "ladder C");
    p.climbTo(56); show(p, "F3");
    p.walkTo(5); show(p, "goal");
    p.waitState(25);
    show(p, "done");
    p.stop();
  }
}
