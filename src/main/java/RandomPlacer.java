/*
 * Moves a point to random spots inside an area on a timer. start schedules a RefreshTask on one
 * Timer shared by every placer, first after delay and then every period milliseconds (3000 and
 * 10000 by default). stop cancels only this placer's task. randomizePosition picks the new point
 * inside the engine rectangle.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class RandomPlacer
{
	public static Timer timer;
	private TimerTask task;

	private Rect engine;

	public ShortPoint position;
	public long delay;
	public long period;

	public Role target;
	private boolean running;

	public RandomPlacer(Rect engine, ShortPoint position)
	{
		this.engine = engine;
		this.position = new ShortPoint(position.x, position.y);
		this.delay = 3000;
		this.period = 10000;
	}

	//执行
	public final void start()
	{
		if (timer == null)
		{
			timer = new Timer();
		}
		task = new RefreshTask(this);
		timer.schedule(task, delay, period);
	}

	public final void stop()
	{
		if (task != null)
		{
			task.cancel();
			task = null;
		}
		running = false;
	}

	//随机点刷新
	static void randomizePosition(RandomPlacer placer)
	{
		short left = placer.engine.x;
		short top = placer.engine.y;
		short right = (short)(placer.engine.x + placer.engine.width);
		short bottom = (short)(placer.engine.y + placer.engine.height);

		Random rand = new Random();

		rand.setSeed(System.currentTimeMillis());

		// Random value in 0..32766, scaled into the area
		placer.position.y = (short)(top + (short)(Math.abs(rand.nextInt() % 32767) / (32767 / (bottom - top))));
		placer.position.x = (short)(left + (short)(Math.abs(rand.nextInt() % 32767) / (32767 / (right - left))));
	}
}
