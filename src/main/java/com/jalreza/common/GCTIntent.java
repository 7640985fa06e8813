/*
 * Opens a URL in a Chrome Custom Tab while touching the androidx.browser classes only through
 * reflection, so that library is looked up only at run time. A default CustomTabsIntent is built
 * and its inner intent is pinned to the com.android.chrome package. Then whichever launchUrl
 * signature exists is invoked, and a missing class, method or field surfaces as one of the
 * declared reflective exceptions.
 */
package com.jalreza.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GCTIntent {
    public static final void send(Activity activity, String url) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, InstantiationException {
        Object customTabsIntentBuilder = Class.forName("androidx.browser.customtabs.CustomTabsIntent$Builder").getConstructor().newInstance();
        Object customTabIntent = customTabsIntentBuilder.getClass().getMethod("build").invoke(customTabsIntentBuilder);
        ((Intent) customTabIntent.getClass().getField("intent").get(customTabIntent)).setPackage("com.android.chrome");
        // launchUrl(Context, Uri) is tried first; only when it is absent is the Activity overload
        // looked up.
        Method launchUrl;
        try {
            launchUrl = customTabIntent.getClass().getMethod("launchUrl", Context.class, Uri.class);
        } catch (NoSuchMethodException e) {
            launchUrl = customTabIntent.getClass().getMethod("launchUrl", Activity.class, Uri.class);
        }
        // Any exception thrown inside launchUrl, such as when Chrome is not installed, arrives
        // wrapped in InvocationTargetException.
        launchUrl.invoke(customTabIntent, activity, Uri.parse(url));
    }
}
