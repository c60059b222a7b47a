package mc;

import javax.microedition.midlet.MIDlet;

class M20Worker extends ScriptCommand
{
	/**
	 * Returns an empty string on success, otherwise a message built from the exception; exit is
	 * requested only when platformRequest says it is needed.
	 */
	final String unsupportedRequest(String url)
	{
		final boolean platformRequest;
		try
		{
			platformRequest = ((MIDlet) Main.app).platformRequest(url);
			
			// The request can only be served once the MIDlet exits
			if (platformRequest)
			{
				Main0.exitApp();
			}
		}
		catch (Exception e)
		{
			return "Failed to call, reason " + e +
				", message " + e.getMessage();
		}
		return "";
	}
}
