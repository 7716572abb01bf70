// Stand-in for the Flurry analytics SDK's FlurryPerformance (not served here).
package com.flurry.android;

public class FlurryPerformance {
    public static final int ALL = 3;
}
