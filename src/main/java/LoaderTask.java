/**
 * Sets the menu's sword image at construction, then starts a thread that loads the menu's
 * resources and only afterwards sets slideFinished.
 */
final class LoaderTask implements Runnable {
	private final MainMenu owner;

	private Thread thread;

	public LoaderTask(MainMenu owner) {
		this.owner = owner;
		// 加载剑
		this.owner.swordImage = RectUtil.loadImage("/sys/sword.ps");
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		MainMenu.loadResources(this.owner);
		this.owner.slideFinished = true;
	}
}
