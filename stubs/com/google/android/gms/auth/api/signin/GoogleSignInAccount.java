// Stand-in for Google Sign-In's GoogleSignInAccount (not served here): there is no account, so none is ever made.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getIdToken();
}
