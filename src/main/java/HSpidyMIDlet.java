import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HSpidyMIDlet extends MIDlet
{

	public HSpidyMIDlet()
	{
		_display = Display.getDisplay(this);
		_gameScreen = new GameScreen(this);
		_tickTask = new TimerTask()
		{

			public void run()
			{
				_gameScreen.update();
			}
		};
		_timer = new Timer();
	}

	public void startApp()
	{
		_display.setCurrent(_gameScreen);
		// Ticks every 50 ms (20 per second) on the timer thread. A TimerTask can be scheduled only
		// once, so a start after pauseApp keeps the ticks already running.
		if (!_ticking)
		{
			_timer.schedule(_tickTask, 1L, 50L);
			_ticking = true;
		}
	}

	public void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// Cancel first so no later tick runs after the display is cleared.
		_timer.cancel();
		_display.setCurrent(null);
	}

	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	private Display _display = null;
	private TimerTask _tickTask = null;
	private Timer _timer = null;
	private boolean _ticking = false;
	private GameScreen _gameScreen = null;
}
