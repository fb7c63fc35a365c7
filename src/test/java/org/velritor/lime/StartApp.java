package org.velritor.lime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric (README): starts GameActivity, then resumes, pauses and
 * destroys it, and prints every call that reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void run()
	{
		System.setProperty("lime.print", "true");
		ActivityController<GameActivity> app = Game.start();
		Game.awaitCall("onActivity", 1);
		app.pause();
		Game.awaitCall("onActivity", 2);
		app.stop().destroy();
		Game.awaitCall("onActivity", 3);
	}
}
