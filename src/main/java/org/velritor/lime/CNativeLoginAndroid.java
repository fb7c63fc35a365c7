package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Static bridge between Haxe and Google Play Games sign-in; all state is static, so onCreate must
 * run on an instance before any static call uses m_Activity or m_GoogleSignInClient.
 */
class CNativeLoginAndroid
{

    /**
     * Request code passed to startActivityForResult; processActivityResult only handles results
     * carrying this same value.
     */
    public static int RC_SIGN_IN = 6565;
    public static Activity m_Activity;
    public static Context m_Context;
    private static final String TAG = "NativeLogin";
    /**
     * Must be set through setHaxeCB before any result arrives, since callbackToHaxe calls it
     * directly.
     */
    public static HaxeObject m_Callback;
    public static GoogleSignInClient m_GoogleSignInClient; // Google sign-in client
    /**
     * Stored by login but not read by any code here.
     */
    public static int m_nShowInstallDlg;

    

    public void onCreate(Activity in_MainActivity)
    {   
        m_Activity = in_MainActivity;
        // Builds the client with the default games sign-in options, which Games.getPlayersClient
        // later relies on.
        m_GoogleSignInClient = GoogleSignIn.getClient(m_Activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
    }

    public static void setHaxeCB(HaxeObject in_Callback)
    {
        m_Callback = in_Callback;
    }


    public static void login(int in_nShowInstallDlg)
    {
        Log.i("login","starting login process 1");
        // On any Play services problem the check has already reported onFailed, so login just
        // stops without launching the intent.
        if ( !isGoogleServicesInstalled() )
            return;

        m_nShowInstallDlg = in_nShowInstallDlg;
        Intent l_Intent = m_GoogleSignInClient.getSignInIntent();
        // The result comes back through the host activity, which must forward it to
        // processActivityResult.
        m_Activity.startActivityForResult(l_Intent, RC_SIGN_IN);  
        
    }
    

    // get info about the state of google play services on a device
    public static boolean isGoogleServicesInstalled()
    {

        // Only the four statuses below are rejected; any other code, not just SUCCESS, is treated
        // as usable.
        int nServiceStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_Activity);


        // some issue w/ google play services
        if ( nServiceStatus == ConnectionResult.SERVICE_MISSING )
        {
            Log.i("login", "Google Play services is missing on this device.");
            CNativeLoginAndroid.callbackToHaxe("onFailed","ServiceMissing");
            return false;

        } 
        else if ( nServiceStatus == ConnectionResult.SERVICE_UPDATING )
        {
            Log.i("login", "Google Play service is currently being updated on this device.");
            CNativeLoginAndroid.callbackToHaxe("onFailed","ServiceUpdating");
            return false;

        } 
        else if (nServiceStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED )  
        {
            Log.i("login", "The installed version of Google Play services is out of date.");
            CNativeLoginAndroid.callbackToHaxe("onFailed","ServiceVersionUpdateRequired");
            return false;

        } 
        else if (nServiceStatus == ConnectionResult.SERVICE_INVALID )  
        {

            Log.i("login", "The version of the Google Play services installed on this device is not authentic.");
            CNativeLoginAndroid.callbackToHaxe("onFailed","ServiceInvalid");
            return false;
        }

        return true;
        
    }

    public static boolean isGooglePlayEnabled() {

        // Reports false when the games package is absent, otherwise its enabled flag.
        boolean enabled = true;
        PackageManager pm = m_Activity.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo("com.google.android.play.games", 0);
            enabled = info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            enabled = false;
        }

        return enabled;
    }

    public static boolean isGooglePlayInstalled() {
        boolean appInstalled = false;
        
        PackageManager pm = m_Activity.getPackageManager();
        try {
            // Set before the lookup so only NameNotFoundException turns the result false; the
            // label load just forces a full package read.
            appInstalled = true;
            PackageInfo info = pm.getPackageInfo("com.google.android.play.games", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Reports onFailed with "AuthenticationError" if sign-in failed, otherwise fetches the player
     * and reports its ID and display name.
     */
    public static void completeLoginResult(Task<GoogleSignInAccount> task) 
    {
        final GoogleSignInAccount account;
        try 
        {
            account = task.getResult(ApiException.class);
        } 
        catch (ApiException apiException) 
        {
            Log.i("login",apiException.toString());
            callbackToHaxe("onFailed",  "AuthenticationError");
            return;
        }

        // The player lookup is asynchronous; success or failure reaches Haxe later from the task
        // listeners.
        PlayersClient players = Games.getPlayersClient(m_Activity, account);

        players.getCurrentPlayer()
                .addOnSuccessListener(
                new OnSuccessListener<Player>() {
                    @Override
                    public void onSuccess(Player player) {
                        Log.i("login","ID: " + player.getPlayerId() + " Display name: " + player.getDisplayName());
                        callbackToHaxe("onLoginSuccess", player.getPlayerId(), player.getDisplayName());
                    }

                })
                .addOnFailureListener(createFailureListener("AuthenticationError"));  
      
          
    }

    /**
     * Builds a listener that reports a fixed error string to Haxe, whatever the exception was.
     */
    public static OnFailureListener createFailureListener(final String errorString) 
    {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e)
            {
                Log.i("login","Falling out here");
                callbackToHaxe("onFailed", errorString);
            }
        };
    }

    
    public static void processActivityResult( int requestCode, int resultCode, Intent intent) 
    {
        Log.i("login","Request code: " + requestCode + " " + resultCode );

        // Results for other request codes are ignored and produce no callback.
        if (requestCode == RC_SIGN_IN) 
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            completeLoginResult(task);
        }
    }

    public static void callbackToHaxe(String szFunction, Object value1)
    {
        callbackToHaxe(szFunction, value1, null);
    }



    /**
     * A null second value selects call1, so a two-argument call whose second value is null reaches
     * Haxe as one argument; failures inside the callback are logged, not rethrown.
     */
    public static void callbackToHaxe(String szFunction, Object value1, Object value2)
    {
        try
        {
            if ( value2 != null )
                m_Callback.call2(szFunction, value1, value2);
            else
                m_Callback.call1(szFunction, value1);
        }
        catch(Exception e)
        {
             Log.e(TAG, "callbackToHaxe:" + e.getMessage() + " " + e.toString());
        }
    }
}
