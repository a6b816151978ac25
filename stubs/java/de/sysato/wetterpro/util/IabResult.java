// A stand-in for the in-app billing result of the Google Play billing helper: a Play response code and its message.
package de.sysato.wetterpro.util;

/**
 * Outcome of a billing call: the Play response code (0 is success) and a message.
 */
public class IabResult
{
	private final int response;
	private final String message;

	IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public int getResponse()
	{
		return response;
	}

	public boolean isSuccess()
	{
		return response == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		// The Google sample's text gives a response description, not the number.
		return message + " (response " + response + ")";
	}
}
