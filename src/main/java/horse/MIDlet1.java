/*
 * Starts the game: the constructor keeps this MIDlet and one shared RaceCanvas in static fields,
 * startApp shows that canvas, and quit ends the MIDlet through the stored instance.
 */
package horse;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RaceCanvas;

public class MIDlet1 extends MIDlet {
    public static MIDlet1 instance;
    public static RaceCanvas canvas; 
    public MIDlet1() {
        instance = this;
        canvas = new RaceCanvas();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        
    }

    public void destroyApp(boolean unconditional) {
       
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
