// Stand-in for Google's User Messaging Platform FormError (not served here).
package com.google.android.ump;

public class FormError {
}
