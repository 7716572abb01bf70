// Stand-in for Google Mobile Ads' LoadAdError (not served here): the error every ad load ends with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
