/*
 * Bridges Haxe calls to the Facebook login flow. init stores the Haxe callback object, creates the
 * shared listener and initializes the SDK on the UI thread. login and requestNewPermissions both
 * post attemptFacebookLogin to the UI thread and differ only in whether a cached token may be
 * reused. Results come back through UpdateListener into onLoginFinished, which calls Haxe's
 * onGotLoginData. init must run first, because haxeCallbackHandler and updateListener are set only
 * there.
 */
package extension.goosefacebook;

import android.util.Log;

import extension.goosefacebook.util.FacebookUIActivity;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

@SuppressWarnings("all")
public class Facebook extends Extension {

    private static final String TAG = "Goose Facebook";
    /**
     * Set only by init; before that, callbackToHaxe hits a NullPointerException, which its catch
     * block logs.
     */
    private static HaxeObject haxeCallbackHandler;
    /**
     * The same instance is handed to every attemptFacebookLogin call and forwards each result to
     * the static onLoginFinished.
     */
    private static UpdateListener updateListener;

    public static void init(final HaxeObject callback)
    {
        Log.d(TAG, "Facebook.init() called");
        haxeCallbackHandler = callback;
        updateListener = new UpdateListener();
        // SDK initialization is posted to the UI thread, so init returns before
        // FacebookUIActivity.init has actually run.
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                FacebookUIActivity.init(mainActivity);
            }
        });
    }

    private static class UpdateListener implements FacebookUIActivity.LoginUpdatesListener {

        public void onLoginFinished(boolean success, String jsonOrError) {
            Facebook.onLoginFinished(success, jsonOrError);
        }
    }

    /**
     * Starts the login process for the user
     * @param permissions An array of permissions to request
     */
    public static void login(final String[] permissions)
    {
        Log.d(TAG, "Facebook.java login() called ");
        // The try covers only posting the Runnable; an exception thrown later inside run() on the
        // UI thread is not caught here.
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Passing true lets a cached access token skip the login screen, so the user's
                    // data is fetched straight away.
                    FacebookUIActivity.attemptFacebookLogin(mainActivity, permissions, true, updateListener);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error in login method: " + e.getMessage(), e);
            onLoginFinished(false, null);
        }
    }

    /**
     * Requests further permissions, ignoring any cached login.
     * @param permissions An array of permissions to request.
     */
    public static void requestNewPermissions(final String[] permissions)
    {
        Log.d(TAG, "Facebook.java requestNewPermissions() called ");
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Passing false shows the login screen even when a token is cached, so the new
                    // permissions are actually requested.
                    FacebookUIActivity.attemptFacebookLogin(mainActivity, permissions, false, updateListener);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error in requestNewPermissions method: " + e.getMessage(), e);
            onLoginFinished(false, null);
        }
    }

    /**
     * Haxe always receives one string under onGotLoginData: the user JSON on success, or the fixed
     * "Failure", which drops the error detail.
     */
    public static void onLoginFinished(Boolean success, String json) {
        if(success) {
            callbackToHaxe("onGotLoginData", new Object[] {json});
        } else {
            callbackToHaxe("onGotLoginData", new Object[] {"Failure"});
        }
    }

    public static void logout() {
        Log.d(TAG, "Facebook.java logout() called ");
        try {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    FacebookUIActivity.logout();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error in logout method: " + e.getMessage(), e);
        }
    }

    private static void callbackToHaxe(String method, Object[] args) {
        try {
            haxeCallbackHandler.call(method, args);
        } catch (Exception e) {
            Log.e(TAG, "callbackToHaxe:" + e.getMessage() + " " + e.toString());
        }
    }
}
