/* Stand-in for the Mobile Ads SDK's ad request: a plain request with no targeting. */
package com.google.android.gms.ads;

public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
