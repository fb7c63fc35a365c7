/* Stand-in for the Facebook SDK's set-up: keeps the application context it is initialised with. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk
{
	private static Context applicationContext;

	public static void sdkInitialize(Context context)
	{
		applicationContext = context.getApplicationContext();
		Log.i("facebook", "sdkInitialize " + applicationContext.getPackageName());
	}
}
