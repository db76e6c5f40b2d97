// Stand-in for com.sveinungkb.Base64 (from the encrypted-userprefs SecurePreferences sources), written for this
// project: it hands on to android.util.Base64, with the same flag constants.
package com.sveinungkb;

public class Base64 {

    public static final int DEFAULT = android.util.Base64.DEFAULT;
    public static final int NO_PADDING = android.util.Base64.NO_PADDING;
    public static final int NO_WRAP = android.util.Base64.NO_WRAP;
    public static final int CRLF = android.util.Base64.CRLF;
    public static final int URL_SAFE = android.util.Base64.URL_SAFE;
    public static final int NO_CLOSE = android.util.Base64.NO_CLOSE;

    private Base64() {
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
