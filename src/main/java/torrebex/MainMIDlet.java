/*
 * Creates one GameScreen and shows it when the application starts. A static instance is kept so
 * quit() can destroy the application from anywhere.
 */
package torrebex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

    GameScreen gameScreen = new GameScreen();

    public MainMIDlet() {
        instance = this;
    }
    
    protected void startApp() {
        Display.getDisplay(this).setCurrent(gameScreen);
    }
    

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static MainMIDlet instance;

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
