/*
 * Signs the user in with Login with Amazon and reports the outcome to Haxe through the callback
 * object set by setHaxeCB. STATIC_onCreate builds the shared RequestContext and registers the
 * listener for authorize results, so it must run before login or onResume use that context.
 * STATIC_OnStart checks for an existing token and sets m_bLoggedIn, which lets login skip the
 * authorize dialog and go straight to fetching the user profile. Results reach Haxe as
 * onLoginSuccess with ID and name, or onFailed with a reason string.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

class CNativeLoginAmazon  {

   /**
    * Set true only by STATIC_OnStart when a token exists; nothing shown resets it to false.
    */
   public static boolean m_bLoggedIn = false;
   public static Activity m_Activity;
   public static HaxeObject m_Callback;
   /**
    * Shared by login and onResume; null until STATIC_onCreate has run.
    */
   public static RequestContext m_RequestContext;
    public static int        m_nShowInstallDlg;

    private static final String TAG = "NativeLogin";

    public static void STATIC_onCreate(Activity activity) {
        m_RequestContext = RequestContext.create(m_Activity);

        Log.e("trace", "Here we are!" );

       // Results of the AuthorizationManager.authorize call made in login arrive here, not at the
       // call site.
       m_RequestContext.registerListener(new AuthorizeListener() {
          /* Authorization was completed successfully. */
          @Override
          public void onSuccess(AuthorizeResult authorizeResult) {
                loginSuccess();
          }
           /* There was an error during the attempt to authorize the
            application */
          @Override
          public void onError(AuthError ae) {
             /* Inform the user of the error */
              Log.i("trace", "AuthError during authorization", ae);
                callbackToHaxe("onFailed", "NotAuthorized"); // NotAuthorized | CanceledByUser | UnknownError
          }
          /* Authorization was cancelled before it could be completed. */
          @Override
          public void onCancel(AuthCancellation authCancellation) {
              /* Reset the UI to a ready-to-login state */
              Log.i("trace", "AuthCancellation during authorization");
              callbackToHaxe("onFailed", "CanceledByUser"); // NotAuthorized | CanceledByUser | UnknownError
          }
       });
   }

   public static void STATIC_OnStart() {

        final Scope[] scopes = { ProfileScope.profile() };
        // Errors here are only logged and leave m_bLoggedIn false, so a later login falls back to
        // the full authorize flow.
        AuthorizationManager.getToken(m_Activity, scopes, new Listener<AuthorizeResult, AuthError>() {
          @Override
          public void onSuccess(AuthorizeResult result) {
             if (result.getAccessToken() != null) {
                /* The user has a valid signed in session */
                m_bLoggedIn = true;
             }
          }
          @Override
          public void onError(AuthError ae) {
             /* error has occurred while check signed in status */
              Log.e("trace", "AuthError during authorization horse", ae);
          }
       });
   }

   /**
    * Reached both after a fresh authorize and when login finds an existing session, so Haxe sees
    * the same onLoginSuccess either way.
    */
   private static void loginSuccess() {

            User.fetch(m_Activity, new Listener<User, AuthError>() {
               @Override
               public void onSuccess(User user) {
                    String szName = user.getUserName();
                    String szID = user.getUserId();
                    // Two arguments route through call2, so Haxe receives the user ID first and
                    // the name second.
                    callbackToHaxe("onLoginSuccess", szID, szName);
                    Log.i("trace", "Amazon ID and Name: " + szID + " " + szName);
               }
               @Override
               public void onError(AuthError ae) {
                  /* Failed to load user */
                   Log.e("trace", "AuthError during authorization", ae);
                   callbackToHaxe("onFailed", "UnknownError"); // NotAuthorized | CanceledByUser | UnknownError


               }
         });
   }

    public static void login( int nShowInstallDlg  ) {

          // On this path the method returns before m_nShowInstallDlg is stored, so the field keeps
          // whatever value an earlier call left.
          if (m_bLoggedIn) {
             /* Already signed in, just fetch the user details */
              loginSuccess();
              return;
          }

       // Only starts the flow; success, error or cancel comes back later through the listener
       // registered in STATIC_onCreate.
       AuthorizationManager.authorize(new AuthorizeRequest.Builder(m_RequestContext)
            .addScopes(ProfileScope.profile())
            .build());

       // Store for later, used when dialog closes etc
        m_nShowInstallDlg = nShowInstallDlg;
   }

   public static void onPause() {

   }

    public static void setHaxeCB(HaxeObject callback ) {
        m_Callback = callback;
    }

    public static void processActivityResult(int requestCode, int resultCode, Intent data) {
       Log.i( "nativeLogin", "processActivityResult: " + requestCode  + " " + resultCode);
    }

    public static void onResume(Activity m_Activity) {
       RequestContext requestContext = m_RequestContext;
       // Guards against onResume arriving before STATIC_onCreate has created the context.
       if (requestContext != null) {
           requestContext.onResume();
       }
    }

   public static void callbackToHaxe(String szCallbackFuncName,  Object argument ) {
      callbackToHaxe(szCallbackFuncName,  argument, null);
   }

   /**
    * A null argument2 selects call1, so a two-argument callback cannot deliver a null second
    * value; any exception, including one from an unset m_Callback, is logged and swallowed.
    */
   public static void callbackToHaxe(String szCallbackFuncName,  Object argument, Object argument2 ) {
        try {
            if ( argument2 != null ) {
                m_Callback.call2( szCallbackFuncName, argument, argument2);
            } else {
                m_Callback.call1( szCallbackFuncName, argument);
            }
        } catch (Exception e) {
            Log.e(TAG, "callbackToHaxe:" + e.getMessage() + " " + e.toString());
        }
    }


}
