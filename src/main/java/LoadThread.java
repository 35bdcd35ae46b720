/**
 * The constructor loads the sword image, then starts a thread that runs loader.load(), sleeps 200
 * ms when moreSleep is set, and sets ready last, after the loading has finished.
 */
final class LoadThread implements Runnable {
    private Thread thread;
    private final Preloader loader;

    public LoadThread(Preloader loader) {
        this.loader = loader;
        thread = null;
        loader.swordImage = RectUtil.loadImage("/sys/sword.ps");
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        loader.load();
        if (GameMIDlet.self.moreSleep == true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }
        loader.ready = true;

    }
}
