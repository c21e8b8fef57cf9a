/*
 * Runs the game as a MIDlet: startApp shows one MonkeyCanvas, built on first start and reused when
 * resumed; exit clears the display and tells the platform to end the MIDlet.
 */
package mm;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import game.screens.MonkeyCanvas;

public class MainMidlet extends MIDlet {

  public MonkeyCanvas screen;

  protected void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
  }

  protected void pauseApp() {
  }

  protected void startApp() {
    System.out.println("Start App Memory = " + Runtime.getRuntime().freeMemory());

    // Null only before the first start or after exit, so a resume keeps the existing canvas.
    if (screen == null) {
      initDisplay((byte) 105);
    } else {
      setDisplay(screen);
    }
  }

  public void initDisplay(byte id) {

    System.out.println("Set Display. Mem = " + Runtime.getRuntime().freeMemory());

    screen = new MonkeyCanvas(this);
    setDisplay(screen);
  }

  public void exit() {
    screen = null;
    System.gc();
    destroyApp(false);
    notifyDestroyed();
  }

  public void setDisplay(Displayable disp) {
    Display.getDisplay(this).setCurrent(disp);
  }
}
