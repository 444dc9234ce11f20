/*
 * Sign-in state is only whether a token string is saved under KEY_TOKEN in the private "login"
 * preferences; any non-null value counts.
 */
package com.lanritix.superheronew;

import android.content.Context;
import android.widget.Toast;

/**
 * The signed-in user, as the sign-in service saves it on the device: its token goes with each
 * server call.
 */
public class LoginUtils {
    static final String PREFS = "login";
    static final String KEY_TOKEN = "token";

    /**
     * Null when no token was ever saved.
     */
    static String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    public static boolean isLoggedIn(Context context) {
        return getToken(context) != null;
    }

    // True when signed in; otherwise tells the user to sign in first
    public static boolean ensureLoggedIn(Context context) {
        if (isLoggedIn(context)) {
            return true;
        }
        // Returns false after the toast, so a caller can return at once without a message of its
        // own.
        Toast.makeText(context, R.string.login_required, Toast.LENGTH_LONG).show();
        return false;
    }
}
