// Stand-in for the Flurry analytics SDK's FlurryAgent (not served here): events go nowhere.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static class Builder {
        public Builder withDataSaleOptOut(boolean optOut) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean include) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public Builder withPerformanceMetrics(int metrics) {
            return this;
        }

        /**
         * This initializes nothing, unlike Flurry, whose build starts the SDK with the API key.
         */
        public void build(Context context, String apiKey) {
        }
    }
}
