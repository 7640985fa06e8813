/*
 * Wraps android.util.Log and tags every message with "BelvevoAdNetworkSDK:" plus the class name,
 * for example "BelvevoAdNetworkSDK:net.belvevo.view.BannerView". While the static disabled flag,
 * which all instances share, is true, each method skips logging and returns 0. Otherwise it
 * returns what Log returns.
 */
package net.belvevo.log;

import android.util.Log;

public final class Logger {
    private static boolean disabled = true;

    private final String tag;

    public Logger(Class<?> clazz) {
        this.tag = "BelvevoAdNetworkSDK:" + clazz.getName();
    }

    public int debug(String msg) {
        return disabled ? 0 : Log.d(tag, msg);
    }

    public int error(String msg, Throwable e) {
        return disabled ? 0 : Log.e(tag, msg, e);
    }

    public int debugWithThrowable(String msg, Throwable e) {
        return disabled ? 0 : Log.d(tag, msg, e);
    }

    public int debugException(Throwable e) {
        return disabled ? 0 : Log.d(tag, Log.getStackTraceString(e));
    }
}
