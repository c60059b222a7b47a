package mc;

import com.nokia.mid.ui.DeviceControl;

/*
 *
 * Nokia Backlight Controller
 */
class BlNokia extends ScriptCommand
{
	/**
	 * Static so every instance's run() checks the same current thread; volatile so a cleared value
	 * is seen by the running thread.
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
				// Clearing and notifying ends the old thread's wait early, so only the new thread
				// counts as current.
				setBacklight(false);
			}
			
			t = new Thread(this);
			t.start();
		}
		else
		{
			t = null;
			synchronized(this)
			{
				notifyAll();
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
		// The light is commanded again after each wait while this thread is the one in t; a thread
		// that no longer is leaves without touching the light.
		while (t == myThread)
		{
			synchronized (this)
			{
				
				// Command the light to turn on
				DeviceControl.setLights(
					0, 100);

				// Sit for 10 seconds
				try
				{
					// Cut short by notifyAll when setBacklight(false) runs on this same object.
					wait(10 * 1000);
				}
				catch (InterruptedException e) {}
			}
		}
	}
}
