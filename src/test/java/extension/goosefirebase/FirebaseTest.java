package extension.goosefirebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.velritor.lime.Game;
import org.velritor.lime.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest
{
	@Test
	public void analyticsEventReachesAnalytics()
	{
		Game.start();
		Firebase.logAnalyticsEvent("level_end", "level", "12");
		List<Pair<String, Bundle>> events = ReflectionHelpers.getField(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()), "events");
		Pair<String, Bundle> last = events.get(events.size() - 1);
		assertEquals("level_end", last.first);
		assertEquals("12", last.second.getString("level"));
	}

	@Test
	public void crashLinesAndKeysAreKept()
	{
		Game.start();
		Firebase.logCrashlytics("opened puzzle 4");
		Firebase.setCrashlyticsKeyValue("pieces", "300");
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		List<String> lines = ReflectionHelpers.getField(crashlytics, "lines");
		Map<String, String> keys = ReflectionHelpers.getField(crashlytics, "keys");
		assertEquals("opened puzzle 4", lines.get(lines.size() - 1));
		assertEquals("300", keys.get("pieces"));
	}

	@Test
	public void tokenAndDataAnswerTheGame()
	{
		Game.start();
		GooseFirebaseMessaging.init(Game.callback());
		GooseFirebaseMessaging.getToken();
		String token = (String) Game.await("onGotToken")[0];
		assertEquals(token, RuntimeEnvironment.getApplication()
				.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getString("token", null));
		GooseFirebaseMessaging.getData();
		assertArrayEquals(new Object[] {null}, Game.await("onGotData"));
	}

	@Test
	public void topicsFollowSubscriptions()
	{
		Game.start();
		GooseFirebaseMessaging.subscribeToTopic("daily");
		GooseFirebaseMessaging.subscribeToTopic("news");
		GooseFirebaseMessaging.unsubscribeFromTopic("daily");
		assertEquals(Collections.singleton("news"), RuntimeEnvironment.getApplication()
				.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getStringSet("topics", null));
	}

	@Test
	public void notificationPermissionOnlyOnceGranted()
	{
		Game.start();
		assertFalse(GooseFirebaseMessaging.hasNotificationPermission());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertTrue(GooseFirebaseMessaging.hasNotificationPermission());
	}

	@Test
	public void rationaleIsShownBeforeTheFirstRequest()
	{
		Game.start();
		GooseFirebaseMessaging.init(Game.callback());
		GooseFirebaseMessaging.shouldShowRationale();
		assertEquals("{\"shouldShow\":true}", Game.await("onCheckedShouldAskPermission")[0]);
	}

	@Test
	public void permissionRequestIsAnsweredBySystemOrAtOnce()
	{
		GameActivity activity = Game.start().get();
		GooseFirebaseMessaging.init(Game.callback());
		GameActivity.registerExtension(new GooseFirebaseMessaging());
		GooseFirebaseMessaging.requestNotificationPermission();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
		// the system's answer: denied, and it would explain the permission next time
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertArrayEquals(new Object[] {false, true}, Game.await("onNotificationPermissionResult"));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		GooseFirebaseMessaging.requestNotificationPermission();
		assertArrayEquals(new Object[] {true, true}, Game.answers("onNotificationPermissionResult").get(1));
	}
}
