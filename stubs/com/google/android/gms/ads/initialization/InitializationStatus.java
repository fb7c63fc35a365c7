/* Stand-in for the Mobile Ads SDK's start status (the stand-in has no adapters to report). */
package com.google.android.gms.ads.initialization;

public class InitializationStatus
{
}
