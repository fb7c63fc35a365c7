/* Stand-in for the Facebook SDK's error of a Graph request. */
package com.facebook;

public class FacebookRequestError
{
	private final String message;

	FacebookRequestError(String message)
	{
		this.message = message;
	}

	@Override
	public String toString()
	{
		return "FacebookRequestError: " + message;
	}
}
