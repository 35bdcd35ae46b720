/*
 * Draws an image as a horizontal wave for screen transitions. Constructing an instance fills a
 * shared 360-entry sine table scaled by 1024, and the static drawWave paints the image one row at
 * a time through one-pixel clips, each row shifted by a sine offset. The table is static and stays
 * null until the first construction, so drawWave needs an instance made beforehand; every
 * construction rebuilds it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WaveEffect {
    private static short ANGLE_STEPS = 360;
    private static short halfAngle = 0;
    private static short quarterAngle = 0;
    private static short[] sineTable = null;

    public WaveEffect() {
        initSineTable();
    }

    private static void initSineTable() {
        // halfAngle becomes 180 and quarterAngle 90, derived from the 360 steps.
        quarterAngle = (short)((halfAngle = (short)(ANGLE_STEPS >> 1)) >> 1);
        sineTable = new short[ANGLE_STEPS];
        // Integer degrees per radian: 3600000 / 2 / 31415 = 57.
        int scale = (ANGLE_STEPS * 10000) / 2 / 31415;
        int acc = scale * 1024;
        int sum = 0;

        // The two accumulators form an integer rotation, acc tracking a cosine-like term and sum a
        // sine term. Trace: j 0 yields 0 and sum becomes 58368 / 57 = 1024, so j 1 yields 1024 /
        // 57 = 17, close to 1024 · sin 1° ≈ 17.9.
        for(int j = 0; j < ANGLE_STEPS; ++j) {
            int value = sum / scale;
            sineTable[j] = (short)value;
            acc -= value;
            sum += acc / scale;
        }

        // Entries 180 and 270 are set to the exact scaled values of sin 180° and sin 270°.
        sineTable[180] = 0;
        sineTable[270] = -1024;
    }

    /**
     * step / totalSteps shapes the effect: a centred slice width · step / totalSteps wide, with
     * amplitude width · (totalSteps - step) / (4 · totalSteps). Example: 240×320 image, step 25 of
     * 50 gives slice 120, amplitude 30, starting angle 180° and 2° per row.
     */
    public static void drawWave(Graphics graphics, int step, int totalSteps, int originX, Image image, int srcX, int srcY, int dstX, int dstY, int dstWidth, int dstHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        int halfW = width / 2;
        int rows = height;
        int sliceWidth = width * step / totalSteps;
        int maxShift = width * (totalSteps - step) / (totalSteps << 2);
        int angle = step * 360 / totalSteps;
        // 720 / rows sweeps about two full cycles down the image; angle % 360 keeps the index
        // inside the table.
        int angleStep = 720 / rows;

        for(int row = 0; row < rows; ++row) {
            int rowAngle = angle;
            int index = angle % 360;
            // >> 10 removes the table's 1024 scale, so shift ranges from -maxShift to maxShift.
            int shift = maxShift * sineTable[index] >> 10;
            // The one-row clip and the image both move by shift, so each row's content slides
            // sideways with its window.
            graphics.setClip(halfW + 0 - sliceWidth / 2 + shift, 0 + row, sliceWidth, 1);
            graphics.drawImage(image, shift + 0, 0, Graphics.TOP | Graphics.LEFT);
            angle += angleStep;
        }

    }
}
