/*
 * Holds the fields of one push message as plain strings: title, text, action and data, along with
 * codsmartsis and token. Each stays null until its setter runs.
 */
package br.com.telletec.taxion.model;

public class ClsFCM {

    private String title;
    private String text;
    private String codsmartsis;
    /**
     * action and data are independent strings. Nothing here checks that they match or parses data.
     */
    private String action;
    private String data;
    private String token;

    public ClsFCM() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCodsmartsis(String codsmartsis) {
        this.codsmartsis = codsmartsis;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
