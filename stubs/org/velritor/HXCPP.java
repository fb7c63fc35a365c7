/*
 * Stand-in for the engine's HXCPP entry point: the compiled Haxe game is not part of this
 * repository, so run only records that the named main class was started.
 */
package org.velritor;

import org.velritor.lime.Lime;

public class HXCPP
{
	public static void run(String className)
	{
		Lime.record("HXCPP.run", className);
	}
}
