/* Stand-in for the Facebook SDK's callback of a login: success with its result, cancel or error. */
package com.facebook;

public interface FacebookCallback<RESULT>
{
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
