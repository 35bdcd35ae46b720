/*
 * Timer task that flips element 11 of values between 1 and 0 each run; the eleventh run writes 0,
 * cancels itself and clears the owner's slot at index.
 */
import java.util.TimerTask;

final class BlinkTask extends TimerTask {
    /**
     * Must hold at least 12 elements before the first run.
     */
    int[] values;
    byte index;
    private byte ticks;
    private short state;
    private final Preloader owner;

    BlinkTask(Preloader player) {
        this.owner = player;
        this.state = 1;
    }

    public final void run() {
        this.values[11] = this.state;
        this.state = (short)(1 - this.state);
        ++this.ticks;
        if (this.ticks > 10) {
            this.cancel();
            this.values[11] = 0;
            Preloader.getSlots(this.owner)[this.index] = null;
            this.owner.blinking = false;
        }

    }
}
