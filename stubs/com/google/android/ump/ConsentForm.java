// Stand-in for Google's User Messaging Platform ConsentForm (not served here): no form is ever loaded.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
