/*
 * Stand-in for the consent SDK's entry point. There is no user to ask here: the consent form is
 * shown only while consent is required, and is taken as answered, which records consent as
 * obtained; the privacy options form, once required, is shown and closed with the choices kept.
 * Answers come on the main thread, after the form is dismissed.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UserMessagingPlatform
{
    public static ConsentInformation getConsentInformation(Context context)
    {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        ConsentInformation info = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (info.getConsentStatus() == ConsentInformation.REQUIRED)
            {
                Log.i("consent", "consent form shown on " + activity.getLocalClassName() + " and answered");
                info.setConsentStatus(ConsentInformation.OBTAINED);
            }
            listener.onConsentFormDismissed(null);
        });
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
    {
        ConsentInformation info = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            {
                listener.onConsentFormDismissed(new FormError("privacy options are not required"));
                return;
            }
            Log.i("consent", "privacy options form shown on " + activity.getLocalClassName());
            listener.onConsentFormDismissed(null);
        });
    }
}
