// Stand-in for Google Sign-In's GoogleSignIn (not served here): no account of its own; the sign-in
// activity's result carries the one the person picked (an "id_token" extra), or none.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id_token") == null) {
            return new Task<>(null, new ApiException("4: SIGN_IN_REQUIRED"));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("id_token")), null);
    }
}
