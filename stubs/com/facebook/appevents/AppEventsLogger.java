/* Stand-in for the Facebook SDK's app events: there is no events service here; activation is logged. */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Application application)
	{
		Log.i("facebook", "activateApp " + application.getPackageName());
	}
}
