// Stand-in for Google Sign-In's GoogleSignIn: the account chosen on SignInActivity is kept in preferences until sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ACCOUNT = "account";

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = store(context).getString(ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    /**
     * The options are ignored here, while the library's client requests what they ask for, such as
     * an id token or email.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(ACCOUNT);
        return name == null ? new Task<>(null, new ApiException(12501)) : new Task<>(new GoogleSignInAccount(name), null);
    }
}
