package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * Base of every extension. GameActivity publishes the shared objects below before it creates the
 * core extensions, then forwards its lifecycle, result, permission and key callbacks to each one;
 * the defaults do nothing.
 */
public class Extension
{
	public static AssetManager assetManager;
	public static Handler callbackHandler;
	public static Activity mainActivity;
	public static Context mainContext;
	public static GLSurfaceView mainView;

	public void onCreate(Bundle savedInstanceState)
	{
	}

	/**
	 * Called by GameActivity when the extension is loaded; runs onCreate(Bundle).
	 */
	public void onCreate(Bundle savedInstanceState, Activity activity)
	{
		onCreate(savedInstanceState);
	}

	public void onStart() {}
	public void onStop() {}
	public void onPause() {}
	public void onResume() {}
	public void onRestart() {}
	public void onDestroy() {}

	/**
	 * Returns true when the result is not handled here; GameActivity stops at the first false.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return true;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	public void onBackButton()
	{
	}

	public boolean onBackPressed()
	{
		return false;
	}

	public void onKeyPreIme(int keyCode, KeyEvent event)
	{
	}
}
