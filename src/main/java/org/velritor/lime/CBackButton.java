package org.velritor.lime;

import org.velritor.extension.Extension;

/**
 * Passes the back button on to the game through the callback held by CNativeFunctions.
 */
class CBackButton
{
	public static void onBackButton()
	{
		if( CNativeFunctions.m_Callback == null )
			return;
		CNativeFunctions.m_Callback.call0_safe(Extension.mainView, "CBackButton", "onBackButton");
	}
}
