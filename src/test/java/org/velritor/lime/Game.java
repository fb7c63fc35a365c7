package org.velritor.lime;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The game's side in tests: starts GameActivity as the system does and reads back, from the
 * engine stand-in's record, what reached the game.
 */
public class Game
{
	public static ActivityController<GameActivity> start()
	{
		Lime.clear();
		ActivityController<GameActivity> app = Robolectric.buildActivity(GameActivity.class).create();
		// as on a device, a player started while idle reports an error instead of playing
		shadowOf(CAndroidMusic.m_pMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		return app.start().postCreate(null).resume().visible();
	}

	public static HaxeObject callback()
	{
		return new HaxeObject(7);
	}

	/** The arguments of each call of the named game function, oldest first (both call forms). */
	public static List<Object[]> answers(String function)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		for (Lime.Call call : Lime.calls())
		{
			if (!call.name.startsWith("call"))
				continue;
			String name = (String) call.args[1];
			Object[] args = (Object[]) call.args[2];
			if (name.startsWith("onCallBack_NS_"))
			{
				name = (String) args[1];
				args = Arrays.copyOfRange(args, 2, args.length);
			}
			if (name.equals(function))
				found.add(args);
		}
		return found;
	}

	/** Runs the main looper until the named function has reached the game; its last arguments. */
	public static Object[] await(String function)
	{
		waitFor(function + " did not reach the game", () -> !answers(function).isEmpty());
		List<Object[]> found = answers(function);
		return found.get(found.size() - 1);
	}

	/** Runs the main looper until a call with this name and these arguments is recorded. */
	public static void awaitCall(String name, Object... args)
	{
		waitFor(name + Arrays.toString(args) + " was not recorded", () -> {
			for (Lime.Call call : Lime.calls())
				if (call.name.equals(name) && Arrays.deepEquals(call.args, args))
					return true;
			return false;
		});
	}

	/** Runs the main looper until done holds, for at most 5 s. */
	static void waitFor(String failure, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
		}
		fail(failure + "; calls: " + Lime.calls());
	}
}
