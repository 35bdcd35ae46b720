import java.util.TimerTask;

/**
 * The timer task of a RandomPlacer: each run picks the placer's next random position.
 */
final class RefreshTask extends TimerTask {
    private final RandomPlacer placer;

    RefreshTask(RandomPlacer placer) {
        this.placer = placer;
    }

    /**
     * Runs on the Timer's thread, not on the game loop's.
     */
    public void run() {
        RandomPlacer.randomizePosition(this.placer);
    }
}
