/*
 * Listener for demo dialog events that reports a checkbox change or a layout click by tag.
 */
package br.com.telletec.taxion.model;

public interface IneDialogDemo {
    void onClickCheck(String tag, boolean isChecked);

    void onClickLayout(String tag, int resultCode);
}
