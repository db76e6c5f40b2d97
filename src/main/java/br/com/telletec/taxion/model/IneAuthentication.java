/*
 * Callback contract: an implementer gets onAction with a typeAction naming the request, an int
 * error code and an untyped result object that the receiver must cast.
 */
package br.com.telletec.taxion.model;

public interface IneAuthentication {

    void onAction(typeAction typeAction, int typeErro, Object result);

    enum typeAction {
        NONE, AUTHENTICATION, CALL_LOGIN, LOGIN, LOGOUT, NEW_ACCOUNT, ACCOUNT_VALIDATE, CALL_SOLICITATION,
        CALL_DISPATCH, CALL_SMSFORWARDING, CALL_CANCEL_TAXI, CALL_LAST_OS, CALL_TRIPULADO, CALL_RIDE,
        CALL_RECOVERY_PASSWORD, CALL_FAVORITE, CALL_DISPATCH_RENEW, CALL_GET_LAST_CORRIDA

    }
}
