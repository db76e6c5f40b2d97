/*
 * Callback contract for account work. TypeAction names the request, and separate enums sort the
 * outcomes of login, other account operations and logout. onLoginWithName reports the response
 * kind together with the action, a message and an auth token. onOther pairs a TypeRespOther with
 * an untyped object, and onAuthentication receives only a boolean.
 */
package br.com.telletec.taxion.model;

public interface IneUser {

    enum TypeAction {NONE, LOGIN, PERFIL, FAVORITE, DISPATCH, SOLICITATION, LOGOUT_SESSION, FORGOT_PASSWORD,
        CREATE_ACCOUNT, VALIDATE_ACCOUNT, SMSFORWARDING, SAVE_FAVORITE, TOKEN_DEVICE, UPDATE_USER, VALIDATE_UPDATE_USER, CONFIG, SOLICITATION_OFF}

    enum TypeRespLogin {SUCESS, FAILURE, INVALID_USER, CONFIRM_SMS, PASSWORD_CHANGED, OTHER, LOGIN_FACEBOOK, LOGOUT_FACEBOOK, CANCELED_FACEBOOK}

    enum TypeRespOther {FAILURE, RECOVERY_PASSWORD, NEW_ACCOUNT, VALIDATE_ACCOUNT, SMSFORWARDING, INVALID_USER, AVATAR,
        NEW_VERSION_APP, UPDATE_ACCOUNT, VALIDATE_UPDATE_USER, PASSWORD_INVALID, LOAD_CONFIG}

    enum TypeRespLogout {SUCESS, FAILURE, FORCE_LOGOUT}


    void onLogoutSessionPost(TypeRespLogout typeRespLogout);

    void onLoginWithName(TypeRespLogin typeRespLogin, TypeAction typeAction, final String message, final String authToken);

    void onAuthentication(boolean typeRespLogin);

    void onOther(TypeRespOther typeRespOther, Object object);

}
