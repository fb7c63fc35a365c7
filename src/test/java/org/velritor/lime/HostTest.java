package org.velritor.lime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.velritor.extension.Extension;

@RunWith(RobolectricTestRunner.class)
public class HostTest
{
	static class Recorder extends Extension
	{
		final List<String> seen = new ArrayList<String>();
		boolean handlesResults;

		@Override public void onResume() { seen.add("resume"); }
		@Override public void onPause() { seen.add("pause"); }
		@Override public void onDestroy() { seen.add("destroy"); }
		@Override public boolean onActivityResult(int requestCode, int resultCode, Intent data)
		{
			seen.add("result " + requestCode + " " + resultCode);
			return !handlesResults;
		}
		@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			seen.add("permission " + requestCode + " " + grantResults[0]);
		}
	}

	@Test
	public void startLoadsTheEngineShowsMainViewAndCreatesTheCoreExtensionsInOrder()
	{
		GameActivity activity = Game.start().get();
		assertTrue(activity.findViewById(1000) instanceof MainView);
		assertTrue(GameActivity.getMainView() == Extension.mainView);
		List<Extension> extensions = ReflectionHelpers.getStaticField(GameActivity.class, "m_Extensions");
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Extension ext : extensions)
			classes.add(ext.getClass());
		assertEquals(Arrays.asList(CNativeFunctions.class, CAndroidSound.class, CAndroidMusic.class, CUrl.class), classes);
		Game.awaitCall("HXCPP.run", "ApplicationMain");
	}

	@Test
	public void lifecycleReachesEveryExtensionAndTheEngine()
	{
		ActivityController<GameActivity> app = Game.start();
		Recorder recorder = new Recorder();
		GameActivity.registerExtension(recorder);
		GameActivity.registerExtension(recorder);
		app.pause().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), recorder.seen);
		Game.awaitCall("onActivity", 3);
		List<Object> states = new ArrayList<Object>();
		for (Lime.Call call : Lime.calls())
			if (call.name.equals("onActivity"))
				states.add(call.args[0]);
		assertEquals(Arrays.asList(1, 2, 1, 2, 3), states);
	}

	@Test
	public void resultsAndPermissionAnswersReachExtensionsUntilOneHandlesThem()
	{
		GameActivity activity = Game.start().get();
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		GameActivity.registerExtension(first);
		GameActivity.registerExtension(second);
		activity.onRequestPermissionsResult(44, new String[] {"p"}, new int[] {PackageManager.PERMISSION_GRANTED});
		activity.onActivityResult(77, -1, new Intent());
		first.handlesResults = true;
		activity.onActivityResult(78, 0, new Intent());
		assertEquals(Arrays.asList("permission 44 0", "result 77 -1", "result 78 0"), first.seen);
		assertEquals(Arrays.asList("permission 44 0", "result 77 -1"), second.seen);
	}

	@Test
	public void loadExtensionByNameAnswersTheGame()
	{
		Game.start();
		GameActivity.loadExtensionByName("CUrl", Game.callback(), "Loader", "onLoaded");
		assertArrayEquals(new Object[] {"CUrl", true}, Game.await("onLoaded"));
		GameActivity.loadExtensionByName("NoSuchExtension", Game.callback(), "Loader", "onMissing");
		assertArrayEquals(new Object[] {"NoSuchExtension", false}, Game.await("onMissing"));
		GameActivity.loadExtensionByName("Lime", Game.callback(), "Loader", "onNotExtension");
		assertArrayEquals(new Object[] {"Lime", false}, Game.await("onNotExtension"));
	}

	@Test
	@Config(qualifiers = "fr-w360dp-h640dp-xhdpi")
	public void capabilitiesComeFromTheDisplay()
	{
		Game.start();
		assertEquals(720, GameActivity.CapabilitiesGetScreenResolutionX(), 0);
		assertEquals(1280, GameActivity.CapabilitiesGetScreenResolutionY(), 0);
		assertEquals(320, GameActivity.CapabilitiesGetScreenDPI(), 0);
		assertEquals(1, GameActivity.CapabilitiesGetPixelAspectRatio(), 0);
		assertEquals("fr", GameActivity.CapabilitiesGetLanguage());
	}

	@Test
	public void resourcesDirectoriesAndPreferences()
	{
		GameActivity activity = Game.start().get();
		assertEquals("A small asset of the game\n", new String(GameActivity.getResource("hello.txt")));
		assertNull(GameActivity.getResource("missing.txt"));
		assertEquals(activity.getPackageCodePath(), GameActivity.getSpecialDir(0));
		assertEquals(activity.getFilesDir().getAbsolutePath(), GameActivity.getSpecialDir(1));
		assertTrue(GameActivity.getSpecialDir(2).length() > 0);
		assertTrue(GameActivity.getSpecialDir(3).length() > 0);
		assertTrue(GameActivity.getSpecialDir(4).endsWith("Download"));
		assertEquals("", GameActivity.getSpecialDir(7));

		GameActivity.setUserPreference("level", "12");
		assertEquals("12", GameActivity.getUserPreference("level"));
		GameActivity.clearUserPreference("level");
		assertEquals("", GameActivity.getUserPreference("level"));
	}

	@Test
	public void browserAndUICallback()
	{
		GameActivity activity = Game.start().get();
		GameActivity.launchBrowser("https://example.org/help");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/help", intent.getDataString());
		GameActivity.postUICallback(42L);
		Game.awaitCall("onCallback", 42L);
	}

	@Test
	public void softKeyboardKeysReachTheEngineTranslated()
	{
		Game.start();
		InputConnection input = GameActivity.getMainView().onCreateInputConnection(new EditorInfo());
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		Game.awaitCall("onKeyChange", 97, true);
		input.deleteSurroundingText(1, 0);
		Game.awaitCall("onKeyChange", 8, true);
		Game.awaitCall("onKeyChange", 8, false);
	}

	@Test
	public void backKeyReachesTheGameThroughCBackButton()
	{
		GameActivity activity = Game.start().get();
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		CNativeFunctions.setHaxeCB(Game.callback());
		GameActivity.getMainView().onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertArrayEquals(new Object[] {}, Game.await("onBackButton"));
		assertEquals(1, Game.answers("onBackButton").size());
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void haxeObjectCallsReachTheGame()
	{
		Game.start();
		HaxeObject game = Game.callback();
		game.call2("onScore", 3, "best");
		assertArrayEquals(new Object[] {3, "best"}, Game.answers("onScore").get(0));
		game.call1("Board", "onTile", 5);
		assertArrayEquals(new Object[] {"Board", "onTile", 5}, (Object[]) Lime.calls().get(Lime.calls().size() - 1).args[2]);
		assertEquals(0, game.callD1("getLevel", 1), 0);
		new SafeHaxeObject(game).call3("onSafe", 1, 2, 3);
		assertArrayEquals(new Object[] {1, 2, 3}, Game.await("onSafe"));
	}
}
