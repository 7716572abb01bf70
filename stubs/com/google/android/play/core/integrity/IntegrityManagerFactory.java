// Stand-in for Play Integrity's IntegrityManagerFactory (not served here): without the Play Store no token can be prepared.
package com.google.android.play.core.integrity;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public class IntegrityManagerFactory {
    public static StandardIntegrityManager createStandard(Context context) {
        return request -> new Task<>(null, new IllegalStateException("Play Integrity is not available"));
    }
}
