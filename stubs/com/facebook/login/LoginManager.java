/*
 * Stand-in for the Facebook SDK's login. There is no Facebook sign-in here: a login starts, for a
 * result, a login screen (the Intent with action LOGIN below and the asked permissions in the
 * extra "permissions"). The screen answers through the CallbackManager: RESULT_OK with the
 * signed-in account's "id" and "name" extras makes a new token for that account with the asked
 * permissions, which becomes the current one and reaches onSuccess; RESULT_CANCELED reaches
 * onCancel; any other answer reaches onError. logOut clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager
{
	static final String LOGIN = "com.facebook.login.LOGIN";
	static final int REQUEST_CODE = 0xFB01;

	private static LoginManager instance;
	private ArrayList<String> asked = new ArrayList<String>();

	public static LoginManager getInstance()
	{
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		asked = new ArrayList<String>(permissions);
		activity.startActivityForResult(new Intent(LOGIN).putStringArrayListExtra("permissions", asked), REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback()
		{
			public boolean onActivityResult(int resultCode, Intent data)
			{
				String id = data == null ? null : data.getStringExtra("id");
				String name = data == null ? null : data.getStringExtra("name");
				if (resultCode == Activity.RESULT_CANCELED)
					callback.onCancel();
				else if (resultCode != Activity.RESULT_OK || id == null || name == null)
					callback.onError(new FacebookException("the login screen answered " + resultCode + " without an account"));
				else
				{
					AccessToken token = new AccessToken(UUID.randomUUID().toString(), id, name, asked);
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				}
				return true;
			}
		});
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}
}
