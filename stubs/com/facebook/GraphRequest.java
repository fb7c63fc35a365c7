/*
 * Stand-in for the Facebook SDK's Graph requests. There is no Graph service here: the path "me"
 * answers the token's account (its id, and its name unless "fields" leaves it out); other paths,
 * or no token, answer an error. The answer is posted to the main thread, as an async call's is.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	private final AccessToken token;
	private final String path;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, String path, Callback callback)
	{
		this.token = token;
		this.path = path;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback)
	{
		return new GraphRequest(token, path, callback);
	}

	public void setParameters(Bundle parameters)
	{
		this.parameters = parameters;
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.onCompleted(answer());
			}
		});
	}

	private GraphResponse answer()
	{
		if (token == null || !"me".equals(path))
			return new GraphResponse(null, new FacebookRequestError("no answer for " + path + (token == null ? " without a token" : "")));
		try
		{
			JSONObject json = new JSONObject().put("id", token.getUserId());
			if (Arrays.asList(parameters.getString("fields", "name").split(",")).contains("name"))
				json.put("name", token.userName);
			return new GraphResponse(json, null);
		}
		catch (JSONException e)
		{
			return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
		}
	}
}
