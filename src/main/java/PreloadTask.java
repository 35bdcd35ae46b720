/**
 * Sets the preloader's sword image, then starts a background thread that calls load, waits half a
 * second, and only then sets ready to true.
 */
final class PreloadTask implements Runnable {
	private final Preloader owner;

	private Thread thread;

	public PreloadTask(Preloader owner) {
		this.owner = owner;
		thread = null;
		// 加载剑
		this.owner.swordImage = RectUtil.loadImage("/sys/sword.ps");
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		owner.load();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		owner.ready = true;
	}
}
