/*
 * Drives Facebook login and reports the user's data as JSON to a single listener.
 * attemptFacebookLogin stores the listener. With a cached token allowed and present, it fetches
 * the user's name through a Graph "me" request; otherwise it stores the permissions and starts
 * this activity. onCreate registers LoginManager callbacks and starts the login with those
 * permissions. onActivityResult forwards the result to the CallbackManager, and a successful login
 * leads to the same Graph fetch. State is shared through static fields, so the listener and
 * permissions from the latest attemptFacebookLogin call apply to whichever activity instance is
 * running.
 */
package extension.goosefacebook.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookUIActivity extends Activity {

    private final static String TAG = "GooseFacebookUIActivity";

    public interface LoginUpdatesListener {
        void onLoginFinished(boolean success, String jsonOrError);
	}
    /**
     * Replaced on every attemptFacebookLogin call, so only the most recent caller's listener
     * receives results.
     */
    private static LoginUpdatesListener listener;
	/**
	 * Created on the first onCreate and kept across later instances; onActivityResult depends on
	 * onCreate having set it.
	 */
	private static CallbackManager callbackManager;
	/**
	 * Written by attemptFacebookLogin before the activity starts and read in onCreate; a later
	 * call with no permissions resets it to the defaults instead of reusing the older list.
	 */
	private static List<String> permissions;

    /**
     * Must run before any login attempt, because the SDK is initialized here with the application
     * context.
     */
    public static void init(Activity activity) {
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        AppEventsLogger.activateApp(activity.getApplication());
    }


    /**
     * @param activity - The activity that starts the login screen
     * @param newpermissions - An array of permissions; defaults to public_profile and email
     * @param getCached - If true and a token is cached, the user data is fetched with it
     *                  and the login screen is not shown.
     * @param updates - Receives the login result
     */
	public static void attemptFacebookLogin(Activity activity,
                                            String[] newpermissions,
                                            boolean getCached,
                                            LoginUpdatesListener updates) {
        // The listener is stored before the cache check so that the cached path reports to this
        // same listener.
        listener = updates;
        if(getCached) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if(token != null) {
                getCurrentUserJson(token);
                return; // We have retrieved a login from cache. No need to show the facebook login screen
            }
        }

        // A null array and an empty array both fall back to the defaults; an empty array, for
        // example, requests public_profile and email.
        if(newpermissions != null && newpermissions.length > 0) {
            permissions = Arrays.asList(newpermissions);
        } else {
            permissions = Arrays.asList("public_profile", "email");
        }

        // The intent carries no extras; onCreate reads the permissions from the static field.
        Intent intent = new Intent(activity, FacebookUIActivity.class);
        activity.startActivity(intent);
	}

    // Reports id, name, token and granted permissions together, or fails as a whole.
    private static void getCurrentUserJson(final AccessToken token) {
        // A null token is reported as the failure "no_token" without any Graph request being made.
        if(token == null) {
            callLoginFinished(false, "no_token", null);
            return;
        }

        // Only name comes from the Graph response; id, accessToken and grantedPermissions are read
        // from the token itself.
        final JSONObject json = new JSONObject();
        Bundle params = new Bundle();
        params.putString("fields", "name");
        try {
            graphRequest(token, "me", params, new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    if(response == null) {
                        callLoginFinished(false, "no_response", null);
                        return;
                    }

                    if(response.getError() != null) {
                        callLoginFinished(false, "Graph error: " + response.getError(), null);
                        return;
                    }

                    if(response.getJSONObject() == null) {
                        callLoginFinished(false, "no_json", null);
                        return;
                    }

                    try {
                        json.put("id", token.getUserId());
                        // optString yields an empty name when the field is absent, instead of
                        // failing.
                        json.put("name", response.getJSONObject().optString("name", ""));
                        json.put("accessToken", token.getToken());

                        JSONArray grantedPermissions = new JSONArray();
                        // Copies the token's permission set into a JSON array, e.g.
                        // {public_profile, email} becomes ["public_profile","email"] in the set's
                        // iteration order.
                        for (String permission : token.getPermissions()) {
                            grantedPermissions.put(permission);
                        }
                        json.put("grantedPermissions", grantedPermissions);

                    } catch (Throwable t) {
                        callLoginFinished(false, "Error with graph response", t);
                        return;
                    }

                    callLoginFinished(true, json.toString(), null);
                }

            });

        } catch (Exception e) {
            // An exception thrown while building or starting the request is reported with an empty
            // details string.
            callLoginFinished(false, "", e);
        }

    }

    /**
     * Failures are logged with their details and exception. The listener gets the same details
     * string, which is the JSON on success and an error code or message otherwise. With no
     * listener set, the result is silently dropped.
     */
    private static void callLoginFinished(boolean success, String details, Throwable exception) {
	    if (!success) {
	        Log.e(TAG, "login failed: " + details, exception);
        }
        if(listener == null) { return; }
        listener.onLoginFinished(success, details);
    }

    /**
     * Attaches params to a Graph path request and runs it asynchronously, so the callback fires
     * after this method returns.
     */
    public static void graphRequest(AccessToken inputToken,
                                    String path,
                                    Bundle params,
                                    GraphRequest.Callback callback) {
        GraphRequest request = GraphRequest.newGraphPathRequest(inputToken, path, callback);
        request.setParameters(params);
        request.executeAsync();
    }

	public static void logout() {
	    LoginManager.getInstance().logOut();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(callbackManager == null) callbackManager = CallbackManager.Factory.create();
        // Each onCreate registers a fresh callback with the LoginManager singleton, using the
        // shared callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getCurrentUserJson(loginResult.getAccessToken());
                        // finish runs right after the Graph request starts, so the user JSON
                        // reaches the listener after the activity has closed.
                        FacebookUIActivity.this.finish();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error skip callLoginFinished, so the listener gets the plain
                        // strings "cancelled" or "error".
                        if(listener != null) listener.onLoginFinished(false, "cancelled");
                        FacebookUIActivity.this.finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, "FB login error", exception);
                        if(listener != null) listener.onLoginFinished(false, "error");
                        FacebookUIActivity.this.finish();
                    }
        });

        // Defaults apply if onCreate runs without attemptFacebookLogin having set the permissions
        // first.
        List<String> permissionsToRequest = permissions; // Permissions are set in attemptFacebookLogin
        if(permissionsToRequest == null) {
            permissionsToRequest = Arrays.asList("public_profile", "email");
        }

        LoginManager.getInstance().logInWithReadPermissions(this, permissionsToRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding is what delivers the login result to the callbacks registered in
        // onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
