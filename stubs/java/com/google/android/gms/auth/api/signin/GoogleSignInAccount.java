/* Stand-in for Google Sign-In's GoogleSignInAccount: its ID token is the account's e-mail, which the Firebase Auth stand-in reads. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getIdToken() {
        return email;
    }
}
