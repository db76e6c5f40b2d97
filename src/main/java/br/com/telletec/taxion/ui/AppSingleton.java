/*
 * Lazily creates one stateless AppSingleton and exposes the application context through App.
 */
package br.com.telletec.taxion.ui;

import android.content.Context;

public class AppSingleton {
    private static AppSingleton instance = null;

    public static Context getContext() {
        return App.getContext();
    }

    private static synchronized AppSingleton createInstance() {
        if (instance == null) {
            instance = new AppSingleton();

        }
        return instance;
    }

    public static AppSingleton getInstance() {
        // createInstance is synchronized and checks again, so a single object is built.
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
}
