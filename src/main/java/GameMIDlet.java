import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. Its flags are the settings of a 240x320 MIDP 2.0 phone with a touch screen.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet self;

    // 调试输出
    public boolean debug = false;
    // 界面图片预先切割
    public boolean cutImg = true;
    // 精灵图片预先切割
    public boolean cutSpLibImg = true;
    // 地图图块预先切割
    public boolean cutMapImg = true;
    // 卷轴只重绘新露出的部分
    public boolean useAreaCopy = false;
    // 慢机器上多休眠
    public boolean moreSleep = false;
    // 触摸屏，跟随 hasPointerEvents()
    public boolean touchScreen;
    public boolean allowMusic = true;
    public boolean playMusic = true;
    // 地图上的人物互相阻挡
    public boolean collisionBetweenRoles = true;

    public GameScreen gameScreen;
    public SoundManager soundManager = new SoundManager();

    public GameMIDlet() {
        self = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after a pause, and the check keeps a second screen and thread from
        // being built.
        if (gameScreen == null) {
            gameScreen = new GameScreen();
            // Read from the canvas once it exists.
            touchScreen = gameScreen.hasPointerEvents();
            Display.getDisplay(this).setCurrent(gameScreen);
            gameScreen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        soundManager.stopAll();
        if (gameScreen != null) {
            gameScreen.stop();
        }
        notifyDestroyed();
    }

    /**
     * Shows the title: the world is left behind and a new MainMenu starts with its loading slide.
     */
    public void showCover() {
        // Scene 0 keeps the frame loop and the keys away while the world and menu are swapped.
        // Scene 3 is set only once the new menu has begun.
        GameScreen.scene = 0;
        if (gameScreen.worldScene != null) {
            Preloader.unload();
            gameScreen.worldScene = null;
        }
        TouchControls.setMode(0);
        gameScreen.menuScene = new MainMenu();
        gameScreen.menuScene.begin();
        GameScreen.scene = 3;
    }

    /**
     * Opens the game portal in the phone's browser. Its address is the application property
     * Portal-URL; without it nothing happens.
     */
    public void viewwap() {
        String url = getAppProperty("Portal-URL");
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            // True means the MIDlet must exit before the request is served, so it is destroyed
            // here.
            if (platformRequest(url)) {
                destroyApp(true);
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
