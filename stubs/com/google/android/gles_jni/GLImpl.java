// Stand-in for the native GL implementation class, which Robolectric cannot load.
package com.google.android.gles_jni;

public class GLImpl {
}
