/*
 * Callback set for dialog outcomes: dismiss, two buttons, cancel, action code and scan. Every
 * method except the four-argument onDismiss takes an int resultCode.
 */
package br.com.telletec.taxion.model;

public interface IneDialog {

    void onDismiss(int resultCode, Object data);

    void onButton1(int resultCode, Object data);

    void onButton2(int resultCode, Object data);

    void onCancel(int resultCode);

    void onDismiss(Object result, Object typeResp, Object typeAction, String message);

    void onActionCode(int resultCode);

    void onScan(int resultCode, Object data);
}
