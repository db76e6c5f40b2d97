// Stand-in for com.sveinungkb.Base64 (from the encrypted-userprefs SecurePreferences sources), written for this
// project: it hands on to android.util.Base64, with the NO_WRAP flag the app uses.
package com.sveinungkb;

public class Base64 {

    public static final int NO_WRAP = android.util.Base64.NO_WRAP;

    private Base64() {
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
