/*
 * Sets up the process when the app starts. It installs MultiDex, stores itself as the static
 * context, creates CtrConfig, sets the language, picks the environment from a string resource and
 * initializes the Facebook SDK. Static fields hold state shared by every screen: the app status,
 * an address, and flags for whether the main and message screens are open.
 */
package br.com.telletec.taxion.ui;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.util.ClsUtil;

import com.facebook.FacebookSdk;

public class App extends Application {
    private static App instance = null;
    /**
     * Starts as a new object and is replaced when a screen restores saved state through
     * setAppStatus.
     */
    private static ClsAppStatus appStatus = new ClsAppStatus();
    private static ClsAddress address = null;
    private static boolean openActMain = false;
    private static boolean openActMessage = false;

    public static boolean isOpenActMessage() {
        return openActMessage;
    }

    public static void setOpenActMessage(boolean openActMessage) {
        App.openActMessage = openActMessage;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // Set early so getContext returns this object from here on.
        instance = this;
        new CtrConfig(this);
        ClsUtil.setLanguage();
        getAppStatus().setEnv(setupSystem());
        setupBugSnag(getAppStatus().getEnv());
        FacebookSdk.sdkInitialize(this);
    }

    public static Context getContext() {
        return instance;
    }

    private ClsAppStatus.typeEnvironment setupSystem() {
        // Any value other than "DEVELOPMENT" selects PRODUCTION.
        if (getString(R.string.environment).equals("DEVELOPMENT")){
            return ClsAppStatus.typeEnvironment.DEVELOPMENT;
        } else {
            return ClsAppStatus.typeEnvironment.PRODUCTION;
        }
    }

    private void setupBugSnag(ClsAppStatus.typeEnvironment env) {
    }

    public static ClsAddress getAddress() {return address;}

    public static void setAddress(ClsAddress address) {App.address = address;}

    public static ClsAppStatus getAppStatus() {
        return appStatus;
    }

    public static void setAppStatus(ClsAppStatus appStatus) {
        // Stamps the restore time on the incoming status before it becomes the shared one.
        appStatus.setTimeRestore(System.currentTimeMillis());
        App.appStatus = appStatus;
    }

    public static boolean isOpenActMain() {
        return openActMain;
    }

    public static void setOpenActMain(boolean openActMain) {
        App.openActMain = openActMain;
    }
}
