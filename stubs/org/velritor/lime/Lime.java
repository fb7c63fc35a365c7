/*
 * Stand-in for the engine's JNI surface into the compiled Haxe game. It draws nothing: it records,
 * in order, every call that reaches the game, answers object calls with null and numeric ones
 * with 0, and prints each call when the system property lime.print is true.
 */
package org.velritor.lime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lime
{
	/** One call that reached the game. */
	public static class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + " " + Arrays.deepToString(args);
		}
	}

	private static final List<Call> m_Calls = new ArrayList<Call>();

	public static void record(String name, Object... args)
	{
		Call call = new Call(name, args);
		synchronized (m_Calls)
		{
			m_Calls.add(call);
		}
		if (Boolean.getBoolean("lime.print"))
			System.out.println("game <- " + call);
	}

	/** A copy of the calls recorded so far, oldest first. */
	public static List<Call> calls()
	{
		synchronized (m_Calls)
		{
			return new ArrayList<Call>(m_Calls);
		}
	}

	public static void clear()
	{
		synchronized (m_Calls)
		{
			m_Calls.clear();
		}
	}

	public static Object callObjectFunction(long handle, String function, Object[] args)
	{
		record("callObjectFunction", handle, function, args);
		return null;
	}

	public static double callNumericFunction(long handle, String function, Object[] args)
	{
		record("callNumericFunction", handle, function, args);
		return 0;
	}

	public static void releaseReference(long handle)
	{
	}

	public static void onCallback(long handle)
	{
		record("onCallback", handle);
	}

	public static void onActivity(int state)
	{
		record("onActivity", state);
	}

	public static void onKeyChange(int keyCode, boolean down)
	{
		record("onKeyChange", keyCode, down);
	}
}
