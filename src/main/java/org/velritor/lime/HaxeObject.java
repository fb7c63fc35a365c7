/*
 * Wraps a native Haxe object handle so Java code can call back into Haxe through
 * Lime.callObjectFunction and Lime.callNumericFunction. The callN methods run on the calling
 * thread and route through fixed dispatcher functions named onCallBack_NS_N, passing the target
 * class and function name ahead of the arguments. The callN_safe methods queue the same call onto
 * a GLSurfaceView's thread and return null at once, while the callD methods call a named function
 * and return its numeric result. When the wrapper is garbage-collected, finalize releases the
 * handle on the Lime side.
 */
package org.velritor.lime;

import android.opengl.GLSurfaceView;

public class HaxeObject
{
    /**
     * Every call passes this handle so Lime can find the target object.
     */
    public long __haxeHandle;

    public static HaxeObject create( long inHaxeHandle )
    {
        return new HaxeObject(inHaxeHandle);
    }
    public HaxeObject(long inHaxeHandle)
    {
        __haxeHandle = inHaxeHandle;
    }

    /**
     * Runs when the collector reclaims the wrapper; super.finalize runs even if the release
     * throws.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            Lime.releaseReference( __haxeHandle );
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * The caller always receives null because the call runs later on the holder's queue, so no
     * result can come back.
     */
    public Object call0_safe(GLSurfaceView holder, final String szClass, final String func)
    {
        holder.queueEvent(
                new Runnable()
                {
                    public void run()
                    {
                        call0( szClass, func );
                    };
                }
        );
        return null;
    }

    public Object call1_safe(GLSurfaceView holder, final String szClass, final String func, final Object arg0)
    {
        holder.queueEvent(
                new Runnable()
                {
                    public void run()
                    {
                        call1( szClass, func, arg0 );
                    };
                }
        );
        return null;
    }

    public Object call2_safe(GLSurfaceView holder, final String szClass, final String func,
                                       final Object arg0, final Object arg1)
    {
        holder.queueEvent(
                new Runnable()
                {
                    public void run()
                    {
                        call2( szClass, func, arg0, arg1);
                    };
                }
        );
        return null;
    }

    public Object call3_safe(GLSurfaceView holder, final String szClass, final String func,
                             final Object arg0, final Object arg1, final Object arg2)
    {
        holder.queueEvent(
                new Runnable()
                {
                    public void run()
                    {
                        call3( szClass, func, arg0, arg1, arg2);
                    };
                }
        );
        return null;
    }

    public Object call4_safe(GLSurfaceView holder, final String szClass, final String func,
                             final Object arg0, final Object arg1, final Object arg2, final Object arg3)
    {
        holder.queueEvent(
                new Runnable()
                {
                    public void run()
                    {
                        call4( szClass, func, arg0, arg1, arg2, arg3);
                    };
                }
        );
        return null;
    }

    /**
     * Packs class and function ahead of any arguments, e.g. call0("A","f") invokes onCallBack_NS_0
     * with args ["A","f"].
     */
    public Object call0( final String szClass, final String func )
    {
        Object[] args = {szClass, func};
        debugTraceCall(args);
        return Lime.callObjectFunction(__haxeHandle, "onCallBack_NS_0", args);
    }

    /**
     * The digit in the dispatcher name matches the number of extra arguments after class and
     * function.
     */
    public Object call1(final String szClass, final String func, final Object arg0)
    {
        Object[] args = {szClass, func, arg0};
        debugTraceCall(args);
        return Lime.callObjectFunction(__haxeHandle, "onCallBack_NS_1", args);
    }

    public Object call2(final String szClass, final String func,
                        final Object arg0, final Object arg1)
    {
        Object[] args = {szClass, func, arg0, arg1};
        debugTraceCall(args);
        return Lime.callObjectFunction(__haxeHandle, "onCallBack_NS_2", args);
    }

    public Object call3(final String szClass, final String func,
                        final Object arg0, final Object arg1, final Object arg2)
    {
        Object[] args = {szClass, func, arg0, arg1, arg2};
        debugTraceCall(args);
        return Lime.callObjectFunction(__haxeHandle, "onCallBack_NS_3", args);
    }

    public Object call4 (final String szClass, final String func,
                         final Object arg0, final Object arg1,
                         final Object arg2, final Object arg3)
    {
        Object[] args = {szClass, func, arg0, arg1, arg2, arg3};
        debugTraceCall(args);
        return Lime.callObjectFunction(__haxeHandle, "onCallBack_NS_4", args);
    }

    /**
     * The (function, arguments…) forms call the named Haxe function itself with those arguments.
     */
    public Object call0(final String func) { return call(func, new Object[] {}); }
    public Object call1(final String func, final Object arg0) { return call(func, new Object[] {arg0}); }
    public Object call2(final String func, final Object arg0, final Object arg1) { return call(func, new Object[] {arg0, arg1}); }
    public Object call3(final String func, final Object arg0, final Object arg1, final Object arg2) { return call(func, new Object[] {arg0, arg1, arg2}); }
    public Object call4(final String func, final Object arg0, final Object arg1, final Object arg2, final Object arg3) { return call(func, new Object[] {arg0, arg1, arg2, arg3}); }

    /**
     * Unlike callN, func names the Haxe function itself, no class name is passed, and the result
     * comes back as a double.
     */
    public double callD0(final String func)
    {
        Object[] args = {};
        return Lime.callNumericFunction(__haxeHandle,func,args);
    }

    public double callD1(final String func, final Object arg0)
    {
        Object[] args = { arg0 };
        return Lime.callNumericFunction(__haxeHandle,func,args);
    }

    public double callD2(final String func, final Object arg0, final Object arg1)
    {
        Object[] args = { arg0, arg1 };
        return Lime.callNumericFunction(__haxeHandle,func,args);
    }

    public double callD3(final String func, final Object arg0, final Object arg1, final Object arg2)
    {
        Object[] args = { arg0, arg1, arg2 };
        return Lime.callNumericFunction(__haxeHandle,func,args);
    }

    /**
     * Parameter order is func then szClass, unlike callN; the args hold the class name then arg0,
     * and func is called directly on the calling thread.
     */
    public Object call1_nonthread(final String func, final String szClass, final Object arg0)
    {
        final Object[] args = {szClass, arg0 };
        return Lime.callObjectFunction(__haxeHandle,func,args);
    }

    /**
     * Generic forms taking a prepared argument array, so the caller decides the argument count.
     */
    public Object call( final String func, final Object[] args)
    {
        return Lime.callObjectFunction(__haxeHandle,func,args);
    }

    public double callD(final String func, final Object[] args)
    {
        return Lime.callNumericFunction(__haxeHandle,func,args);
    }

    public void debugTraceCall( Object[] args )
    {
    }
}
