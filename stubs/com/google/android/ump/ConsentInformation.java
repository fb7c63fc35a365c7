/*
 * Stand-in for the consent SDK's consent information. Consent is asked of every user here: the
 * status is unknown (0) until the information is updated, then required (2) until the consent form
 * has been answered, then obtained (3); it is kept in the app's preferences, as the SDK keeps it.
 * Ads may be requested once consent is obtained, and the privacy options form is required once
 * the information has been updated. An update always succeeds; its answer comes on the main thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation
{
    static final int UNKNOWN = 0;
    static final int REQUIRED = 2;
    static final int OBTAINED = 3;

    public enum PrivacyOptionsRequirementStatus
    {
        UNKNOWN, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private final SharedPreferences prefs;

    ConsentInformation(Context context)
    {
        prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public int getConsentStatus()
    {
        return prefs.getInt("status", UNKNOWN);
    }

    void setConsentStatus(int status)
    {
        prefs.edit().putInt("status", status).apply();
    }

    public boolean canRequestAds()
    {
        return getConsentStatus() == OBTAINED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        return getConsentStatus() == UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN : PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (getConsentStatus() == UNKNOWN)
                setConsentStatus(REQUIRED);
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }
}
