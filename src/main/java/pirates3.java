/*
 * Entry point of the MIDlet. The first startApp stores the instance, sets the static flags, reads
 * the Enable-Cheat property and initialises the canvas, menus and engine. Later startApp calls
 * only resume the canvas, pauseApp passes hiding on to it, and destroyApp stops music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class pirates3 extends MIDlet {
    public static pirates3 instance = null;

    public static final Runtime runtime = Runtime.getRuntime();

    public static boolean initialized;
    public static boolean active;
    public static boolean renderReady;
    public static boolean cheatEnabled;

    public static String languageCode;
    public static String regionCode;

    @Override
    public void startApp() throws MIDletStateChangeException {
        Displayable current = Display.getDisplay(this).getCurrent();
        
        // Setup runs only once: with an instance already stored or a screen already shown,
        // startApp acts as a resume.
        if (pirates3.instance == null && current == null) {
            pirates3.instance         = this;
            pirates3.initialized      = true;
            pirates3.active           = true;
            pirates3.renderReady      = true;
            pirates3.cheatEnabled     = hasProperty("Enable-Cheat");

            pirates3.languageCode     = null;
            pirates3.regionCode       = null;

            if (pirates3.regionCode != null)
            {
                pirates3.regionCode = pirates3.regionCode.toUpperCase();
            }

            GameCanvas.init(Display.getDisplay(this));

            MenuList.init();
            GameEngine.init();
        }
        else {
            GameCanvas.instance.showNotify();
        }
    }

    @Override
    public void pauseApp() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.hideNotify();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        GameUtil.stopMusic();
        GameAssets.musicPlayer = null;
    }

    public boolean hasProperty(String name) {
        boolean isPropEnabled = false;
        String value = pirates3.instance.getAppProperty(name);
        
        // A present value other than the exact string OFF enables the property; a missing one
        // leaves it off.
        if (value != null && !value.equals("OFF")) {
            isPropEnabled = true;
        }

        return isPropEnabled;
    }

    public static void noOp() {
    }
}
