// Stand-in for Google Sign-In's GoogleSignInClient (not served here): no account is signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public void signOut() {
    }

    public void revokeAccess() {
    }
}
