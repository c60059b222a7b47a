package mc;

class M20Worker extends ScriptCommand
{
	/**
	 * Returns an empty string on success, otherwise a message built from the exception; exit is
	 * requested only when platformRequest says it is needed.
	 */
	final String platformRequest(String url)
	{
		try
		{
			// The request can only be served once the MIDlet exits
			if (Main.app.platformRequest(url))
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
