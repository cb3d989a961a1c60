// Stand-in for Google Sign-In's GoogleSignInClient: opens SignInActivity and forgets the account on sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInActivity.class);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(activity).edit().remove(GoogleSignIn.ACCOUNT).commit();
        return new Task<>(null, null);
    }
}
