/*
 * Holds the app's session-wide state in one serializable object: the current user, configuration
 * and client settings, a crypto helper, the environment and two authorization states. Every field
 * is read and written through plain accessors with no validation, so keeping the values consistent
 * is up to the callers. A new instance starts in PRODUCTION with both authorization states at
 * NONE, a restore time of 0 and no server session.
 */
package br.com.telletec.taxion.model;

import br.com.telletec.taxion.util.ClsCrypto;

import java.io.Serializable;

public class ClsAppStatus implements Serializable{

    public static enum typeEnvironment {DEVELOPMENT, PRODUCTION}

    public enum typeStatusAuthorization { AUTHORIZING, AUTHORIZED, WAITING_SLEEP, NONE,STANDBY }
    /**
     * Changing this number makes copies serialized with the old value fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 652234L;

    private ClsUser user;
    private ClsConfig conf;
    private ClsClient cli;
    private long timeRestore=0;

    /**
     * Not transient, so Java serialization of this object also needs the assigned ClsCrypto to be
     * serializable.
     */
    private ClsCrypto crypto;

    private typeEnvironment env= typeEnvironment.PRODUCTION;
    /**
     * Session and login authorization are tracked separately, and each stays at NONE until a
     * caller moves it.
     */
    private typeStatusAuthorization statusAuthorizationSession= typeStatusAuthorization.NONE;
    private typeStatusAuthorization statusAuthorizationLogin=typeStatusAuthorization.NONE;

    private String sessionSever=null;

    /**
     * Creates the crypto helper eagerly, so getCrypto returns a non-null value unless setCrypto
     * later replaces it with null.
     */
    public ClsAppStatus(){
        crypto =new ClsCrypto();

    }

    public ClsAppStatus.typeEnvironment getEnv() {
        return env;
    }

    public ClsAppStatus.typeStatusAuthorization getStatusAuthorizationSession() {
        return statusAuthorizationSession;
    }

    public ClsAppStatus.typeStatusAuthorization getStatusAuthorizationLogin() {
        return statusAuthorizationLogin;
    }

    public String getSessionSever() {
        return sessionSever;
    }

    public void setEnv(ClsAppStatus.typeEnvironment env) {
        this.env = env;
    }

    public void setStatusAuthorizationSession(ClsAppStatus.typeStatusAuthorization statusAuthorizationSession) {
        this.statusAuthorizationSession = statusAuthorizationSession;
    }

    public void setStatusAuthorizationLogin(ClsAppStatus.typeStatusAuthorization statusAuthorizationLogin) {
        this.statusAuthorizationLogin = statusAuthorizationLogin;
    }

    public void setSessionSever(String sessionSever) {
         this.sessionSever = sessionSever;
    }

    public ClsUser getUser() {
        return user;
    }

    public void setUser(ClsUser user) {
        this.user = user;
    }

    public ClsConfig getConf() {
        return conf;
    }

    public void setConf(ClsConfig conf) {
        this.conf = conf;
    }

    public ClsClient getCli() {
        return cli;
    }

    public void setCli(ClsClient cli) {
        this.cli = cli;
    }

    public ClsCrypto getCrypto() {
        return crypto;
    }

    public void setCrypto(ClsCrypto crypto) {
        this.crypto = crypto;
    }

    public long getTimeRestore() {
        return timeRestore;
    }

    public void setTimeRestore(long timeRestore) {
        this.timeRestore = timeRestore;
    }

}
