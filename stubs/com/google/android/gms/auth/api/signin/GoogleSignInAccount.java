// Stand-in for Google Sign-In's GoogleSignInAccount: its id token is what the backend replacement keys accounts by.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String getIdToken() {
        return "token-" + name;
    }
}
