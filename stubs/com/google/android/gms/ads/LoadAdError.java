/* Stand-in for the Mobile Ads SDK's error of an ad that failed to load (the stand-in's ads always load). */
package com.google.android.gms.ads;

public class LoadAdError
{
}
