/* Stand-in for the Mobile Ads SDK's error of an ad that could not be shown: carries its message. */
package com.google.android.gms.ads;

public class AdError
{
    private final String message;

    public AdError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
