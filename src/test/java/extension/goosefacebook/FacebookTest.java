package extension.goosefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import extension.goosefacebook.util.FacebookUIActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.velritor.lime.Game;
import org.velritor.lime.GameActivity;
import org.velritor.lime.Lime;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/** Starts the app and the SDK, signed out (the SDK's current token outlives a test). */
	static GameActivity start()
	{
		GameActivity activity = Game.start().get();
		Facebook.init(Game.callback());
		Facebook.logout();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts FacebookUIActivity as the system would, answers its login screen, and returns the game's answer. */
	static String answerLoginScreen(GameActivity activity, int resultCode, Intent data)
	{
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookUIActivity.class.getName(), started.getComponent().getClassName());
		FacebookUIActivity ui = Robolectric.buildActivity(FacebookUIActivity.class, started).setup().get();
		Intent screen = shadowOf(ui).getNextStartedActivity();
		assertEquals("com.facebook.login.LOGIN", screen.getAction());
		Lime.clear();
		shadowOf(ui).receiveResult(screen, resultCode, data);
		assertTrue(ui.isFinishing());
		return (String) Game.await("onGotLoginData")[0];
	}

	static Intent account(String id, String name)
	{
		return new Intent().putExtra("id", id).putExtra("name", name);
	}

	@Test
	public void initInitialisesTheSdk()
	{
		Game.start();
		Facebook.init(Game.callback());
		shadowOf(Looper.getMainLooper()).idle();
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("facebook"))
			logged += item.msg + ";";
		assertEquals("sdkInitialize com.rensavo.jigsawworld;activateApp com.rensavo.jigsawworld;", logged);
	}

	@Test
	public void loginShowsTheScreenAndAnswersTheAccountOrFailure() throws Exception
	{
		GameActivity activity = start();
		Facebook.login(new String[] {"public_profile", "user_friends"});
		JSONObject json = new JSONObject(answerLoginScreen(activity, Activity.RESULT_OK, account("1017", "Ada Byron")));
		assertEquals("1017", json.getString("id"));
		assertEquals("Ada Byron", json.getString("name"));
		assertTrue(json.getString("accessToken").length() > 0);
		assertEquals("[\"public_profile\",\"user_friends\"]", json.getJSONArray("grantedPermissions").toString());

		Facebook.logout();
		Facebook.login(null);
		assertEquals("Failure", answerLoginScreen(activity, Activity.RESULT_CANCELED, null));
		Facebook.login(null);
		assertEquals("Failure", answerLoginScreen(activity, Activity.RESULT_OK, new Intent()));
	}

	@Test
	public void loginWithACurrentTokenAnswersAtOnce() throws Exception
	{
		GameActivity activity = start();
		Facebook.login(null);
		String first = answerLoginScreen(activity, Activity.RESULT_OK, account("2044", "Grace"));
		Lime.clear();
		Facebook.login(new String[] {"email"});
		assertEquals(first, Game.await("onGotLoginData")[0]);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("[\"public_profile\",\"email\"]", new JSONObject(first).getJSONArray("grantedPermissions").toString());
	}

	@Test
	public void requestNewPermissionsAlwaysShowsTheScreen() throws Exception
	{
		GameActivity activity = start();
		Facebook.login(null);
		answerLoginScreen(activity, Activity.RESULT_OK, account("3001", "Alan"));
		Facebook.requestNewPermissions(new String[] {"user_photos"});
		JSONObject json = new JSONObject(answerLoginScreen(activity, Activity.RESULT_OK, account("3001", "Alan")));
		assertEquals("[\"user_photos\"]", json.getJSONArray("grantedPermissions").toString());
		assertEquals("Alan", json.getString("name"));
	}

	@Test
	public void afterLogoutLoginShowsTheScreenAgain()
	{
		GameActivity activity = start();
		Facebook.login(null);
		answerLoginScreen(activity, Activity.RESULT_OK, account("4002", "Edsger"));
		Facebook.logout();
		Facebook.login(null);
		assertEquals("Failure", answerLoginScreen(activity, Activity.RESULT_CANCELED, null));
	}
}
