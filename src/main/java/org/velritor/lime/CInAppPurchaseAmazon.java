/*
 * Gives the in-app purchase calls a class whose constructor and methods all take arguments and do
 * nothing.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Context;

public class CInAppPurchaseAmazon {
	public static void destroy() {}
	public CInAppPurchaseAmazon(Activity act, Context con) {}
	public static void setHaxeCB(HaxeObject cb) {}
	public void onResume() {}
	
}
