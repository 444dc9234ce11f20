// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt here: it only keeps the
// application context that the app reads back through getApplicationContext().
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
