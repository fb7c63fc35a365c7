/*
 * Stand-in for the Facebook SDK's access token: the token a login made, the account it is for
 * and the permissions granted, and the current token of the app (none until a login succeeds).
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AccessToken
{
	private static AccessToken current;

	private final String token;
	private final String userId;
	final String userName;
	private final Set<String> permissions;

	public AccessToken(String token, String userId, String userName, Collection<String> permissions)
	{
		this.token = token;
		this.userId = userId;
		this.userName = userName;
		this.permissions = Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken()
	{
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token)
	{
		current = token;
	}

	public String getToken()
	{
		return token;
	}

	public String getUserId()
	{
		return userId;
	}

	public Set<String> getPermissions()
	{
		return permissions;
	}
}
