// Stand-in for the Unity Ads SDK's UnityAdsShowOptions (not served here).
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
