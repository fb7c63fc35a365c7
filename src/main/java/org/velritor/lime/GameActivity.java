/*
 * Hosts a Lime application on Android: onCreate loads the native lime and std libraries, installs
 * a MainView as the content view, registers the core extensions and then starts the Haxe entry
 * point through HXCPP.run. Most state lives in static fields so native code can reach the
 * activity, view, context, assets and display metrics through the static getters and helpers.
 * Lifecycle, permission, activity-result and key callbacks are forwarded to every Extension in
 * m_Extensions, and pause, resume and destroy are also reported to Lime through
 * MainView.sendActivity. Nearly every forward is gated on m_bLibrariesLoaded, so a failed library
 * load leaves the activity inert and onStart finishes it.
 */
package org.velritor.lime;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ShareActionProvider;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.velritor.HXCPP;
import org.velritor.extension.Extension;

/**
 * Also implements ComponentCallbacks2, so onTrimMemory receives the system's memory pressure
 * levels.
 */
public class GameActivity extends FragmentActivity implements ComponentCallbacks2
{
    public static boolean m_bPhoneSupported = true;

    /**
     * Created in onCreate on the main thread, so runnables posted to it by loadExtensionByName and
     * postUICallback run on the UI thread.
     */
    public Handler m_Handler;

    /**
     * These statics are overwritten by each onCreate; only m_Activity is cleared in onDestroy, the
     * others keep their last values.
     */
    private static GameActivity m_Activity;
    private static MainView m_View;
    private static Context m_Context;
    private static AssetManager m_Assets;
    private static Bundle m_pBundleState;

    /**
     * Set from loadLibraries in every onCreate; each lifecycle and input forward checks it,
     * because m_Extensions and m_View are never created when loading fails.
     */
    private static boolean m_bLibrariesLoaded;

    private static DisplayMetrics m_Metrics;
    /**
     * Null until loadCoreExtensions runs; insertion order is the order in which extensions receive
     * callbacks.
     */
    private static List<Extension> m_Extensions;

    /**
     * Fixed id given to the main view so loadMainView can tell whether it is already in the
     * window.
     */
    private static final int MAIN_VIEW_ID = 1000;
    /**
     * Immersive fullscreen, set again when the window regains focus and when the soft keyboard is
     * hidden.
     */
    static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
        View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    public ShareActionProvider m_ShareActionProvider;


	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before loadCoreExtensions hands it to Extension.callbackHandler.
        m_Handler = new Handler();
        m_Activity = this;
        m_Context = this;
        m_Assets = getAssets();
        // Kept so that extensions created later, including those loaded by name, receive the same
        // saved state in their onCreate.
        m_pBundleState = savedInstanceState;
        // Reset here; loadCoreExtensions builds a fresh list, and it stays null when library
        // loading fails.
        m_Extensions = null;

        // requestWindowFeature has to run before any content view is set, which happens later in
        // loadMainView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    hideSystemUi();

        m_Metrics = new DisplayMetrics( );
        // Fills m_Metrics with the display's size and density, which the Capabilities getters
        // read.
        this.getWindowManager( ).getDefaultDisplay( ).getMetrics( m_Metrics );

        m_bLibrariesLoaded = loadLibraries();

        // Without the native libraries no view or extensions are created, and onStart then
        // finishes the activity.
        if( !m_bLibrariesLoaded )
        {
            Log.e("trace", "=== CRITICAL ERROR : Unable to load Main libraries! This is bad. === " );
            return;
        }
        loadMainView();
        
      
        Log.i("trace", "** Running on Android Version : " + Build.VERSION.SDK_INT );
        Log.i("trace", "** phone MANUFACTURER : " + Build.MANUFACTURER );
        Log.i("trace", "** phone MODEL : " + Build.MODEL );
        Log.i("trace", "** phone BRAND : " + Build.BRAND );
        Log.i("trace", "** phone DEVICE : " + Build.DEVICE );
        Log.i("trace", "** phone DISPLAY : " + Build.DISPLAY );
        Log.i("trace", "** phone HARDWARE : " + Build.HARDWARE );
        Log.i("trace", "** phone PRODUCT : " + Build.PRODUCT );

        Log.v("trace", "onCreate thread =  " + Thread.currentThread().getName());

        // Extensions are registered after the view exists, since Extension.mainView takes m_View,
        // and before HXCPP.run starts the Haxe main class.
        loadCoreExtensions();
        HXCPP.run( "ApplicationMain" );

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

	@Override
	protected void onDestroy()
    {
        // Extensions are told first, then Lime receives activity state 3.
        if( m_bLibrariesLoaded )
        {
            for(Extension ext : m_Extensions ) {
                ext.onDestroy();
            }
            // Notify Lime that activity is being destroyed
            m_View.sendActivity(3);
        }

        // After this getInstance returns null and setUserPreference becomes a no-op.
        m_Activity = null;
	    super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("trace", "onConfigurationChanged called");
        super.onConfigurationChanged(newConfig);
    }

   @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if( m_bLibrariesLoaded )
        {
            // Every extension sees the permission result before the framework's own handling.
            for(Extension ext:m_Extensions)
                ext.onRequestPermissionsResult(requestCode, permissions, grantResults );
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



	@Override
	public void onStart()
    {
		super.onStart();

        if( !m_bLibrariesLoaded )
        {
            // finish() only requests closing; the method carries on and the next check skips the
            // extension forward.
            finish();
        }

        if( m_bLibrariesLoaded )
        {
            for(Extension ext : m_Extensions )
                ext.onStart();
            // The fullscreen flag is applied again each time the activity becomes visible.
            hideSystemUi();
        }
	}

    /**
     * Loads lime before std and returns false on the first failure, logging it through trace; it
     * returns true only when both libraries loaded.
     */
    public boolean loadLibraries()
    {
        try
        {
            Log.i("trace", "Loading Lime");
            System.loadLibrary("lime");
        } catch( SecurityException e ) {
            trace("loading library error: " + e.toString());
            return false;
        } catch( UnsatisfiedLinkError e ) {
            trace("loading library error: " + e.toString());
            return false;
        } catch (NullPointerException re)
        {
            trace("loading library error: " + re.toString());
            return false;
        }

        try
        {
            Log.i("trace", "Loading std");
            System.loadLibrary("std");
        } catch( SecurityException e ) {
            trace("loading library error: " + e.toString());
            return false;
        } catch( UnsatisfiedLinkError e ) {
            trace("loading library error: " + e.toString());
            return false;
        } catch (NullPointerException re)
        {
            trace("loading library error: " + re.toString());
            return false;
        }

        return true;
    }

    /**
     * Publishes shared objects as static fields of Extension before any extension is constructed,
     * so their onCreate can use them.
     */
    private void loadCoreExtensions() {
        if( !m_bLibrariesLoaded )
            return;
        Extension.assetManager = m_Assets;
        Extension.callbackHandler = m_Handler;
        Extension.mainActivity = this;
        Extension.mainContext = this;
        Extension.mainView = m_View;

        Log.i("trace", "Loading Core extensions...");
        m_Extensions = new ArrayList< Extension >();

        // Load the must-have extensions

        // Core extensions are created, added and started in this fixed order, which is also their
        // callback order.
        loadExtension( new CNativeFunctions() );
        loadExtension( new CAndroidSound() );
        loadExtension( new CAndroidMusic() );
        loadExtension( new CUrl() );
    }

    /**
     * The extension is added before onCreate and onStart, so it is already in the list when its
     * own callbacks run, and it gets onStart even when the activity started earlier.
     */
    private void loadExtension( Extension ext )
    {
        m_Extensions.add(ext);
        ext.onCreate(m_pBundleState, this);
        ext.onStart();
    }

    /**
     * Creates an extension from a class name under org.velritor.lime, such as "CUrl" giving
     * org.velritor.lime.CUrl, then reports to Haxe through callback with the name and a success flag.
     */
    public static void loadExtensionByName( final String szExtensionName, final HaxeObject callback,
                                final String szCallbackClass, final String szCallbackFunc) {
        final GameActivity activity = m_Activity;

        // Runs later on the UI thread via the handler, so this method returns before the extension
        // is loaded.
        final Runnable cb = new Runnable()
        {
           public void run() {

                String szClassName = "org.velritor.lime."+szExtensionName;
                Log.i("trace", "Trying to load extension by name : " + szClassName + " - thread = " + Thread.currentThread().getName() );

                try
                {
                    Class c = Class.forName( szClassName );
                    // Needs a public no-argument constructor; a class that is not an Extension
                    // fails the cast and lands in the generic catch below.
                    Object cls = c.newInstance();
                    Extension ext = (Extension)cls;
                    m_Activity.loadExtension( ext );

                    Log.i("trace", "Loaded " + cls +" now calling back to haxe..." );
                    // The result reaches Haxe on the view's GL thread through call2_safe, carrying
                    // the extension name and true.
                    callback.call2_safe(m_View,
                            szCallbackClass,
                            szCallbackFunc,
                            szExtensionName,
                            true);

                } catch( ClassNotFoundException e ) {
                    Log.i("trace", "Could not find extension! (Class not found) " + szClassName + " : " + e.toString() );
                    callback.call2_safe(m_View,
                            szCallbackClass,
                            szCallbackFunc,
                            szExtensionName,
                            false);
                } catch(Exception e) {
                    // Any other failure, including errors thrown by the extension's onCreate or
                    // onStart, reports false.
                    Log.i("trace", "Could not load extension! " + szClassName );
                    callback.call2_safe(m_View,
                            szCallbackClass,
                            szCallbackFunc,
                            szExtensionName,
                            false);
               }
            }
        };
        activity.m_Handler.post(cb);
    }





    @Override
	protected void onStop()
    {
		super.onStop();

        if( m_bLibrariesLoaded )
        {
            for(Extension ext : m_Extensions )
                ext.onStop();
        }
    }

    public void loadMainView()
    {
        // MainView is built with the application context and this activity; setContentView is
        // skipped when a view with MAIN_VIEW_ID is already in the hierarchy.
        m_View = new MainView(getApplication(), this);

        m_View.setId(MAIN_VIEW_ID);
        if( findViewById( m_View.getId()) == null )
            setContentView(m_View);
    }

    /**
     * Ratio of horizontal to vertical density, e.g. xdpi 320 and ydpi 320 give 1.0; all
     * Capabilities getters need m_Metrics from onCreate.
     */
    public static double CapabilitiesGetPixelAspectRatio( ) {
        return m_Metrics.xdpi / m_Metrics.ydpi;
    }

    /**
     * Reports only the horizontal density.
     */
    public static double CapabilitiesGetScreenDPI() {
        return m_Metrics.xdpi ;
    }

    public static double CapabilitiesGetScreenResolutionX() {
        return m_Metrics.widthPixels;
    }

    public static double CapabilitiesGetScreenResolutionY() {
        return m_Metrics.heightPixels;
    }

    public static String CapabilitiesGetLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static Context getContext() {
        return m_Context;
    }

    public static GameActivity getInstance() {
        return m_Activity;
    }

    public static MainView getMainView() {
        return m_View;
    }

    public void queueRunnable(Runnable r)
    {
    }

    /**
     * Reads a whole asset into a byte array sized from the stream's available count; returns null
     * when the asset can't be opened or read.
     */
    public static byte [] getResource(String resource)
    {
        try {
            InputStream is = m_Assets.open(resource,AssetManager.ACCESS_BUFFER);
            byte [] bytes = new byte[is.available()];
            is.read (bytes);
            is.close();
            return bytes;
        }
        catch(IOException e)
        {
            Log.e("GameActivity", "getResource:" + e.toString());
            return null;
        }
    }

    /**
     * Maps 0 to the package code path, 1 to internal files, 2 to the system data directory, 3 to
     * external storage and 4 to the app's external Downloads dir; any other value or a null
     * directory gives an empty string, e.g. inWhich 7 returns "".
     */
    public static String getSpecialDir(int inWhich)
    {
        File f = null;

        switch(inWhich)
        {
            case 0:
                return m_Context.getPackageCodePath();
            case 1:
                f = m_Context.getFilesDir();
                break;
            case 2:
                f = Environment.getDataDirectory();
                break;
            case 3:
                f = Environment.getExternalStorageDirectory();
                break;
            case 4:
                // Standard download dir
                f = m_Context.getExternalFilesDir( Environment.DIRECTORY_DOWNLOADS );
                break;
        }
        return f==null ? "" : f.getAbsolutePath();
    }

    public static String getUserPreference(String id)
    {
       // Missing keys read as an empty string, so a cleared key and an unset one look the same.
       return m_Activity.getSharedPreferences("nmeAppPrefs",MODE_PRIVATE).getString(id,"");
    }

    public static void clearUserPreference(String id)
    {
       SharedPreferences.Editor editor = m_Activity.getSharedPreferences("nmeAppPrefs",MODE_PRIVATE).edit();
       // Clearing stores an empty string instead of removing the key; commit writes synchronously.
       editor.putString(id,"");
       editor.commit();
    }

    public static void setUserPreference(String id,String val)
    {
       // Ignored when no activity is alive, such as after onDestroy.
       if (m_Activity==null)
           return;
       SharedPreferences.Editor editor = m_Activity.getSharedPreferences("nmeAppPrefs",MODE_PRIVATE).edit();
       editor.putString(id,val);
       editor.commit();
    }

    public static void  launchBrowser(String url)
    {
        // Any failure to start the activity, such as no app handling the URI, is logged and
        // swallowed.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        try
        {
            m_Activity.startActivity(browserIntent);
        }
        catch(Exception e)
        {
           Log.e("GameActivity", e.toString());
        }
    }
    /**
     * Hands a native callback handle to Lime.onCallback on the UI thread; the call happens after
     * this method returns.
     */
    public static void postUICallback(final long inHandle)
    {
        m_Activity.m_Handler.post(new Runnable() {
           public void run() {
                Lime.onCallback(inHandle);
           }});
    }


    public static AssetManager getAssetManager( ) { return m_Assets; }


    /**
     * Only sets the window fullscreen flag; the immersive navigation-hiding flags are set in
     * onWindowFocusChanged.
     */
    private void hideSystemUi()
    {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void trace( String str ) {
        Log.d( "trace", str );
    }


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	boolean handled = false;
		if( m_bLibrariesLoaded )
	        for(Extension ext : m_Extensions)
            {
    	        // An extension returning false counts as having handled the result: the loop stops
    	        // and the default handling is skipped; only if all return true does super run.
    	        handled = !ext.onActivityResult( requestCode, resultCode, data );
    	        if(handled)
    	            return;
			}
		super.onActivityResult( requestCode, resultCode, data );
	}


    @Override
    public void onTrimMemory(int level) {
        Log.v("trace", "!! onTrimMemory called in GameActivity.java, level = "+level);

        // Levels are only logged; no memory is released here.
        switch(level) {
            case TRIM_MEMORY_RUNNING_MODERATE:      // The process is not an expendable background process, but the device is running moderately low on memory.
                Log.v("trace", "TRIM_MEMORY_RUNNING_MODERATE");
                break;

            case TRIM_MEMORY_RUNNING_LOW:           // The process is not an expendable background process, but the device is running low on memory.
                Log.v("trace", "TRIM_MEMORY_RUNNING_LOW");
                break;

            case TRIM_MEMORY_RUNNING_CRITICAL:      // The process is not an expendable background process, but the device is running extremely low on memory.
                Log.v("trace", "TRIM_MEMORY_RUNNING_CRITICAL");
                break;

            case TRIM_MEMORY_UI_HIDDEN:             // The process is not actually in the background, but the user is not interacting wtih it.
                Log.v("trace", "TRIM_MEMORY_UI_HIDDEN");
                break;

            case TRIM_MEMORY_BACKGROUND:            // The process is now the one at the bottom of the LRU list, the last of the cached ones.
                Log.v("trace", "TRIM_MEMORY_BACKGROUND");
                break;

            case TRIM_MEMORY_MODERATE:              // The process is nearing the end of the background LRU list, and if more memory isn't found soon it will be killed.
                Log.v("trace", "TRIM_MEMORY_MODERATE");
                break;

            case TRIM_MEMORY_COMPLETE:              // The process is near the end of the background LRU list and will be among the first to be killed.
                Log.v("trace", "TRIM_MEMORY_COMPLETE");
                break;
        }
    }

    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi;
    }

    /**
     * Adds an extension to the callback list without calling its onCreate or onStart; it is
     * ignored when already present or when libraries failed to load.
     */
    public static void registerExtension(final Extension extension) {
        if(!m_bLibrariesLoaded)
            return;
        if (m_Extensions.indexOf(extension) == -1)
            m_Extensions.add(extension);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Re-apply immersive fullscreen whenever the window regains focus
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus)
        {
            this.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }

    }

	@Override
	protected void onPause()
    {
        // Lime and the view are paused before the framework's onPause; an exception from super is
        // only logged, so extensions still receive onPause.
        doPause();

        try {
            super.onPause();
        } catch (Exception e) {
            trace("super.onPause() Exception: " + e.toString());
        }

		if(m_bLibrariesLoaded)
            for(Extension ext : m_Extensions )
                ext.onPause();
	}


    public void doPause()
    {
        Log.i("trace", "GameActivity doPause");

        // This check also guards m_View, which is never created when libraries fail.
        if( !m_bLibrariesLoaded )
            return;

        // Notify Lime that activity is being paused
        m_View.sendActivity(2);
        m_View.onPause();
    }

	@Override
	protected void onResume()
    {
        Log.v("trace", "GameActivity.onResume : thread =  " + Thread.currentThread().getName() );

		// Framework resume comes first here, unlike onPause where Lime is paused before super.
		super.onResume();

	    if( m_bLibrariesLoaded )
        {
            doResume();

            for(Extension ext : m_Extensions )
                ext.onResume();
        }
	}

    /**
     * Resumes the view before sending state 1, so the view is running when Lime is told it is
     * active; callers must check m_bLibrariesLoaded since m_View may be null.
     */
    public void doResume()
    {
            m_View.onResume();
            Log.i("trace", "Resume - telling Lime to activate");
            // Notify Lime that activity was active again
            m_View.sendActivity(1);
    }


    @Override
	protected void onRestart()
    {
        super.onRestart();

        if( m_bLibrariesLoaded )
            for(Extension ext : m_Extensions )
                ext.onRestart();
	}

    /**
     * Not an override; a Back press goes to onBackPressed and no extension gets onKeyPreIme for
     * it, while other keys and the Back release are passed to each extension.
     */
    public void onKeyPreIme(int keyCode, KeyEvent event)
    {
        if(m_bLibrariesLoaded)
        {
            if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN )
            {
                onBackPressed();
                return;
            }

            // otherwise notify extensions
            for(Extension ext : m_Extensions ) {
                ext.onKeyPreIme(keyCode, event);
            }
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(!m_bLibrariesLoaded)
            return false;

        // The Back release is consumed and handed to onBackPressed; when libraries failed, false
        // reports every key as unhandled.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onBackPressed()
    {
        // super is not called, so Back never closes the activity by default; only extensions react
        // to it.
        if(m_bLibrariesLoaded)
            for(Extension ext : m_Extensions )
                ext.onBackButton();
    }
}
