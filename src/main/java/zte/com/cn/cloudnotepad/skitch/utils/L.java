/*
 * Static logging helpers that forward to android.util.Log at debug, error, info and warn levels,
 * all gated by one shared debug flag. The tag is the simple class name of the object passed in, or
 * of the class itself when a Class is passed.
 */
package zte.com.cn.cloudnotepad.skitch.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class L {

    /**
     * Starts true, so every level logs until setDebug(false) is called. Being static, the flag
     * applies to all callers at once.
     */
    private static boolean sDebug = true;

    public static void d(Object object, String msg) {
        if (sDebug) {
            Log.d(getTagName(object), msg);
        }
    }

    public static void e(Object object, String msg) {
        if (sDebug) {
            Log.e(getTagName(object), msg);
        }
    }

    
    public static void e(Object object, String msg, Throwable e) {
        if (e != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
        }
        if (sDebug) {
            Log.e(getTagName(object), msg, e);
        }
    }

    public static void e(Object object, Throwable e) {
        e(object, "", e);
    }

    /**
     * A Class argument yields its simple name. Any other object recurses once on its runtime
     * class, so an instance of Foo and Foo.class give the same tag. A null object throws
     * NullPointerException at getClass.
     */
    private static String getTagName(Object object) {
        String tag;
        if (object instanceof Class) {
            tag = ((Class) object).getSimpleName();
        } else {
            tag = getTagName(object.getClass());
        }
        return tag;
    }

    public static void i(Object object, String msg) {
        if (sDebug) {
            Log.i(getTagName(object), msg);
        }
    }

    public static void w(Object object, String msg) {
        if (sDebug) {
            Log.w(getTagName(object), msg);
        }
    }
    
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }
}
