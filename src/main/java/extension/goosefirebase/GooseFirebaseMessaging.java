/*
 * Connects Haxe to Firebase Cloud Messaging and to the Android 13 notification permission. init
 * stores the Haxe callback object through which every result passes. getToken fetches the
 * messaging token asynchronously, and the topic methods pass straight through to
 * FirebaseMessaging. The permission methods query the system and record in the activity's
 * preferences whether the request has been made. The permission answer arrives later in
 * onRequestPermissionsResult, matched by a private request code.
 */
package extension.goosefirebase;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

public class GooseFirebaseMessaging extends Extension {

    private static final String TAG = "Goose FirebaseMessaging";

    /**
     * Sent with the permission request and checked in onRequestPermissionsResult to recognize the
     * matching answer.
     */
    private static final int REQ_POST_NOTIFICATIONS = 0xF00D;

    /**
     * Set only by init; before that, callbackToHaxe catches and logs the resulting exception.
     */
    private static HaxeObject haxeCallbackHandler;

    public static void init(final HaxeObject callback)
    {
        Log.d(TAG, "FirebaseMessaging.init() called");
        haxeCallbackHandler = callback;
    }

    public static void getData()
    {
        Log.d(TAG, "FirebaseMessaging.getData() called");
        Log.i(TAG, "getData is not curretly implemented on android. This requires creating a FirebaseMessagingService. See comment in GooseFirebaseMessaging.java");

        onGotData(null);
    }

    public static void onGotData(String data) {
        callbackToHaxe("onGotData", new Object[] {data});
    }


    public static void getToken()
    {
        Log.d(TAG, "FirebaseMessaging.getToken() called");
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // A failed task and an exception thrown while starting the fetch both
                            // report null, so Haxe gets a null token in either case.
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching notification token failed", task.getException());
                                onGotToken(null);
                                return;
                            }

                            // Get the new notification token
                            onGotToken(task.getResult());
                        }
                    });
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in getToken: " + e.getMessage(), e);
            onGotToken(null);
        }
    }

    public static void onGotToken(String token) {

        callbackToHaxe("onGotToken", new Object[] {token});
    }



    public static void subscribeToTopic(final String topic) {
        Log.d(TAG, "FirebaseMessaging.subscribeToTopic() called");
        // No completion listener is attached, so Haxe gets no result from subscribing or
        // unsubscribing.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribeFromTopic(final String topic) {
        Log.d(TAG, "FirebaseMessaging.unsubscribeFromTopic() called");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }


    public static boolean hasNotificationPermission() {
        // Before Android 13 notifications need no runtime permission, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(
                mainActivity,
                Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports to Haxe instead of returning a value, sending a JSON string such as
     * {"shouldShow":true}.
     */
    public static void shouldShowRationale() {
        Log.d(TAG, "checking shouldShowRationale");
        boolean show = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            show = ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.POST_NOTIFICATIONS);
            // When the system gives no rationale, the stored flag decides. It stays true until
            // requestNotificationPermission has run once, so a check made before any request still
            // answers true.
            if (!show) {
                show = mainActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("notificationRationaleFirstTime", true);
            }
        }
        Log.d(TAG, "shouldShowRationale: " + show);
        callbackToHaxe("onCheckedShouldAskPermission", new Object[] {"{\"shouldShow\":" + show + "}"});
    }

    public static void requestNotificationPermission()
    {
        Log.d(TAG, "requestNotificationPermission() called");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The pair means granted and may ask again, matching the shape sent by
            // onRequestPermissionsResult.
            callbackToHaxe("onNotificationPermissionResult", new Object[] {true, true});
            return;
        }
        if (hasNotificationPermission()) {
            // Already granted, nothing to show
            callbackToHaxe("onNotificationPermissionResult", new Object[] {true, true});
            return;
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The user's answer arrives asynchronously in onRequestPermissionsResult, not
                // here.
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
                // Remember that the permission has been asked for once
                SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Clearing the flag makes later shouldShowRationale calls depend only on the
                // system's rationale answer.
                editor.putBoolean("notificationRationaleFirstTime", false);
                editor.apply();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            // An empty result array counts as not granted.
            boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The rationale state is read after the user answers, so Haxe learns whether the
            // system would still show a rationale for a new request.
            boolean shouldShowAgain = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ? ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.POST_NOTIFICATIONS)
                    : true;

            callbackToHaxe("onNotificationPermissionResult", new Object[] {granted, shouldShowAgain} );
            // Only this request code is handled; other codes are left for other extensions.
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
