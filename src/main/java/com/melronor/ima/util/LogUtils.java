/*
 * Wraps android.util.Log so that logging calls are dropped when the static flag D is false or the
 * message is null. The fixed-tag helpers write to "IMA_LOG" and put an area prefix before the
 * message. Error is the one exception and logs without checking either condition.
 */
package com.melronor.ima.util;

import android.util.Log;

public class LogUtils {

    /**
     * Global switch that each call reads; setting it false at runtime silences every method here
     * except Error.
     */
    public static boolean D = true;
    public static final String TAG_CAROUSAL = "IMA_CAROUSAL";
    public static final String TAG_IOTA_LOG = "IMA_LOG";
    /**
     * Each prefix is padded to ten characters so that messages from different areas line up in
     * logcat.
     */
    public static final String TXT_CHAT = "API    :- ";
    public static final String TXT_CHATS = "Chats  :- ";
    public static final String TXT_CHATS_FILE = "File   :- ";
    public static final String TXT_CHATS_QUEUE = "Queue  :- ";

    public static void Debug(String msg) {
        if (D && msg != null) {
            Log.d("IMA_LOG", msg);
        }
    }

    public static void v(String tag, String msg) {
        if (D && (msg != null)) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (D && (msg != null)) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (D && (msg != null)) Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (D && (msg != null)) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (D && (msg != null)) Log.w(tag, msg);
    }

    /**
     * For example, DebugApi("login") logs "API    :- login" under the IMA_LOG tag.
     */
    public static void DebugApi(String msg) {
        if (D && msg != null) {
            Log.d("IMA_LOG", TXT_CHAT + "" + msg);
        }
    }

    public static void DebugChat(String msg) {
        if (D && msg != null) {
            Log.d("IMA_LOG", TXT_CHATS + "" + msg);
        }
    }

    public static void DebugFile(String msg) {
        if (D && msg != null) {
            Log.d("IMA_LOG", TXT_CHATS_FILE + "" + msg);
        }
    }

    public static void DebugQueue(String msg) {
        if (D && msg != null) {
            Log.d("IMA_LOG", TXT_CHATS_QUEUE + "" + msg);
        }
    }

    public static void Debug(String tag, String msg) {
        if (D && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void d2(String tag, String msg) {
        if (D && msg != null) {
            Log.d(tag, msg);
        }
    }

    /**
     * String.format receives msg as its single argument, so a format of "id=%s" with msg "7" logs
     * "id=7".
     */
    public static void Debug(String tag, String format, String msg) {
        if (D && format != null && msg != null) {
            Log.d(tag, String.format(format, msg));
        }
    }

    /**
     * Unlike the other methods, this skips both the D flag and the null check.
     */
    public static void Error(String msg) {
        Log.e("IMA_LOG", msg);
    }
}
