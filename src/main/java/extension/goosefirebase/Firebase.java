/*
 * Exposes static Haxe entry points for Firebase: an Analytics event with a single string
 * parameter, a Crashlytics log line, and a Crashlytics custom key. Each wraps its Firebase call in
 * a try block that logs any exception and returns normally, so callers never see a failure.
 */
package extension.goosefirebase;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.velritor.extension.Extension;

public class Firebase extends Extension {

    private static final String TAG = "Goose Firebase";

    public static void logAnalyticsEvent(final String name, final String paramName, final String paramValue)
    {
        try
        {
            Bundle bundle = new Bundle();
            // The event carries exactly one string parameter, keyed by paramName.
            bundle.putString(paramName, paramValue);
            // The Analytics instance is looked up from mainActivity on every call.
            FirebaseAnalytics.getInstance(mainActivity).logEvent(name, bundle);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in logAnalyticsEvent: " + e.getMessage(), e);
        }
    }
    public static void logCrashlytics(final String name)
    {
        try
        {
            FirebaseCrashlytics.getInstance().log(name);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in logCrashlytics: " + e.getMessage(), e);
        }
    }
    public static void setCrashlyticsKeyValue(final String key, final String value)
    {
        try
        {
            // Both key and value are stored as strings.
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in setCrashlyticsKeyValue: " + e.getMessage(), e);
        }
    }
}
