/*
 * Runs the game on one canvas: a thread repaints about every 60 ms, and each pass lets the screen
 * chosen by scene draw into backBuffer, while paint only copies that finished image to the
 * display. The frame loop and the key and pointer handlers all lock on the canvas, so an input
 * event never changes a screen halfway through one of its frames. The same scene number routes
 * each event, and screens switch by setting scene and the matching field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its frame loop. scene picks what is drawn and who gets the keys: 0 nothing
 * (a screen is being built), 1 intro, 2 key setup, 3 title, 4 the world.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static GameScreen instance;
    public static int scene;

    public Preloader worldScene;
    public MainMenu menuScene;
    public KeySetupScreen keySetupScreen;
    private IntroScreen introScene;

    public int frameCounter;
    public int canvasWidth;
    public int canvasHeight;

    private Thread thread;
    private boolean running;

    public GameScreen() {
        instance = this;
        setFullScreenMode(true);
        // Calling sizeChanged directly gives backBuffer its first image at the full-screen size
        // before start runs the loop.
        sizeChanged(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        canvasWidth = w;
        canvasHeight = h;
        // Replaces the back buffer with one of the new size; the loop takes a fresh Graphics from
        // it each frame, so nothing keeps the old one.
        backBuffer = Image.createImage(w, h);
    }

    public void start() {
        introScene = new IntroScreen();
        // introScene must exist before scene becomes 1, since the loop may paint it on its very
        // first frame.
        scene = 1;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    /**
     * One frame about every 60 ms: the current scene updates and draws itself into backBuffer.
     */
    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            synchronized (this) {
                frameCounter++;
                Graphics g = backBuffer.getGraphics();
                g.setFont(RectUtil.font);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                switch (scene) {
                    case 1:
                        introScene.paint(g);
                        break;
                    case 2:
                        keySetupScreen.paint(g);
                        break;
                    case 3:
                        menuScene.paint(g);
                        break;
                    case 4:
                        worldScene.paint(g);
                        break;
                }
            }
            repaint();
            // serviceRepaints waits until paint has copied backBuffer, so the next frame does not
            // draw into it while it is shown.
            serviceRepaints();
            long spent = System.currentTimeMillis() - begin;
            try {
                // Sleeps out the rest of a 60 ms frame, but never less than 10 ms: a 75 ms frame
                // still sleeps 10 ms.
                Thread.sleep(Math.max(10, 60 - spent));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            // Scenes 0 and 1 take no keys; the key setup gets the raw code to record it.
            switch (scene) {
                case 2:
                    keySetupScreen.recordKey(keyCode);
                    break;
                case 3:
                    menuScene.onKeyPressed(keyCode);
                    break;
                case 4:
                    worldScene.keyPressed(keyCode);
                    break;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (this) {
            switch (scene) {
                case 3:
                    menuScene.onKeyReleased(keyCode);
                    break;
                case 4:
                    worldScene.keyReleased(keyCode);
                    break;
            }
        }
    }

    /**
     * Without soft keys a tap skips the soft-key steps of the key setup.
     */
    protected void pointerPressed(int x, int y) {
        synchronized (this) {
            switch (scene) {
                case 2:
                    keySetupScreen.unbindSoftKey();
                    break;
                case 4:
                    worldScene.pointerPressed(x, y);
                    break;
            }
        }
    }
}
