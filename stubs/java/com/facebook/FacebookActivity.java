// Stand-in for com.facebook.FacebookActivity (Facebook Android SDK), written for this project.
// There is no Facebook sign-in service here: the screen LoginManager starts for result finishes at once with
// RESULT_CANCELED, unless a test has signed an account in (LoginManager.signInForTest); then it finishes with
// RESULT_OK and that account in the result extras.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_ID = "com.facebook.FacebookActivity.id";
    public static final String EXTRA_NAME = "com.facebook.FacebookActivity.name";
    public static final String EXTRA_EMAIL = "com.facebook.FacebookActivity.email";

    private static String testId;
    private static String testName;
    private static String testEmail;

    /** Test only: the account the next sign-ins succeed with (null id: sign-ins are cancelled again). */
    public static synchronized void signInForTest(String id, String name, String email) {
        testId = id;
        testName = name;
        testEmail = email;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        synchronized (FacebookActivity.class) {
            if (testId == null) {
                setResult(RESULT_CANCELED);
            } else {
                Intent data = new Intent();
                data.putExtra(EXTRA_ID, testId);
                data.putExtra(EXTRA_NAME, testName);
                data.putExtra(EXTRA_EMAIL, testEmail);
                setResult(RESULT_OK, data);
            }
        }
        finish();
    }
}
