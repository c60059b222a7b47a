package mc;

import com.samsung.util.LCDLight;

/*
 *
 * Samsung Backlight Controller
 */
class BlSamsung extends ScriptCommand
{
	/**
	 * Static and volatile so the running thread sees the field cleared by setBacklight(false).
	 */
	private static volatile Thread t;
	
	/*
	 *
	 * Method required to override backlight controller in
	 * ScriptCommand class.
	 */
	final void setBacklight(boolean on)
	{
		Thread last = t;
		
		if (on)
		{
			// There shouldn't be already a thread
			// started here - this block is a failsafe
			// if there is.
			if (last != null)
			{
				setBacklight(false);
			}
			
			t = new Thread(this);
			t.start();
		}
		else
		{
			// Cleared before notifying, so a woken or late-starting thread finds it is no longer
			// current and exits.
			t = null;
			synchronized(this)
			{
				notifyAll();
			}
			// Wait for the thread to finish
			if (last == null)
			{
				return;
			}
			try
			{
				// Blocks until the old thread leaves run(), so a restart never overlaps it.
				last.join();
			}
			catch (InterruptedException e)
			{
				// Ignored
			}
		}
	}
	
	




	/*
	 *
	 * Thread class required to run the backlight
	 * controller in.
	 */
	public void run()
	{
		Thread myThread = Thread.currentThread();
		// The light is commanded again after each wait while this thread is the one in t.
		while (t == myThread)
		{
			synchronized (this)
			{
				
				// Command the light to turn on
				LCDLight.on(10 * 1000);

				// Sit for 5 seconds
				try
				{
					wait(5 * 1000);
				}
				catch (InterruptedException e) {}
			}
		}
	}
}
