/*
 * Carries the state of one on-screen dialog: its text, icon, progress indicator, two buttons each
 * with a code, label, value and visibility, its open or close status, timing values and the result
 * it closed with. Accessors store and return values without checks, so the code driving the dialog
 * decides what they mean. The object supports both Java serialization and Android parcelling,
 * which carry different data: serialization covers the non-transient fields, while the parcel form
 * writes and reads just the mData integer.
 */
package br.com.telletec.taxion.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Timer;

public class ClsDialog implements Serializable, Parcelable {

    /**
     * Changing this number makes previously serialized dialogs unreadable.
     */
    private static final long serialVersionUID = 145122L;
    private int mData;

    public enum TypeStatusDialog {OPEN, CLOSE, CLOSING}

    /**
     * Starts at -1, so a dialog built with the public constructor reports -1 until setScreenID is
     * called.
     */
    private int screenID = -1;
    private String text;
    private int codeButton1;
    private String textButton1;
    /**
     * Declared as Object, so serializing the dialog throws NotSerializableException if a
     * non-serializable value is stored here, in valueButton2 or in value.
     */
    private Object valueButton1;
    private boolean visibleButton1;
    private int codeButton2;
    private String textButton2;
    private Object valueButton2;
    private long timeout;
    private boolean visibleButton2;
    private boolean visibleLayoutButton;
    private boolean ativeCancel = false;
    /**
     * New dialogs start as CLOSE. No transition order is enforced, so any status can be set at any
     * time.
     */
    private TypeStatusDialog statusDialog = TypeStatusDialog.CLOSE;
    private boolean visible;
    private long lifetime;
    private int resultClose;

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    private long scanTime;

    public Timer getTmScanTime() {
        return tmScanTime;
    }

    public void setTmScanTime(Timer tmScanTime) {
        this.tmScanTime = tmScanTime;
    }

    /**
     * Transient because Timer is not serializable; after deserialization this field and tmLifetime
     * are null until set again.
     */
    private transient Timer tmScanTime;

    public Timer getTmLifetime() {
        return tmLifetime;
    }

    public void setTmLifetime(Timer tmLifetime) {
        this.tmLifetime = tmLifetime;
    }

    private transient Timer tmLifetime;
    private Object value;
    private int ico;

    private boolean visibleProgress;

    /**
     * Leaves every field at its declared default; the dialog is then configured through setters.
     */
    public ClsDialog() {
    }

    public String getText() {
        return text;
    }

    public boolean isVisibleProgress() {
        return visibleProgress;
    }

    public void setVisibleProgress(boolean visibleProgress) {
        this.visibleProgress = visibleProgress;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getScreenID() {
        return screenID;
    }

    public int getCodeButton1() {
        return codeButton1;
    }

    public String getTextButton1() {
        return textButton1;
    }

    public Object getValueButton1() {
        return valueButton1;
    }

    public boolean isVisibleButton1() {
        return visibleButton1;
    }

    public int getCodeButton2() {
        return codeButton2;
    }

    public String getTextButton2() {
        return textButton2;
    }

    public Object getValueButton2() {
        return valueButton2;
    }

    public boolean isVisibleButton2() {
        return visibleButton2;
    }

    public boolean isAtiveCancel() {
        return ativeCancel;
    }

    public void setScreenID(int screenID) {
        this.screenID = screenID;
    }

    public void setCodeButton1(int codeButton1) {
        this.codeButton1 = codeButton1;
    }

    public void setTextButton1(String textButton1) {
        this.textButton1 = textButton1;
    }

    public void setValueButton1(Object valueButton1) {
        this.valueButton1 = valueButton1;
    }

    public void setVisibleButton1(boolean visibleButton1) {
        this.visibleButton1 = visibleButton1;
    }

    public void setCodeButton2(int codeButton2) {
        this.codeButton2 = codeButton2;
    }

    public void setTextButton2(String textButton2) {
        this.textButton2 = textButton2;
    }

    public void setValueButton2(Object valueButton2) {
        this.valueButton2 = valueButton2;
    }

    public void setVisibleButton2(boolean visibleButton2) {
        this.visibleButton2 = visibleButton2;
    }

    public boolean isVisibleLayoutButton() {
        return visibleLayoutButton;
    }

    public void setVisibleLayoutButton(boolean visibleLayoutButton) {
        this.visibleLayoutButton = visibleLayoutButton;
    }

    public void setAtiveCancel(boolean ativeCancel) {
        this.ativeCancel = ativeCancel;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public TypeStatusDialog getStatusDialog() {
        return statusDialog;
    }

    public void setStatusDialog(TypeStatusDialog statusDialog) {
        this.statusDialog = statusDialog;
    }

    public long getLifetime() {
        return lifetime;
    }

    public void setLifetime(long lifetime) {
        this.lifetime = lifetime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getResultClose() {
        return resultClose;
    }

    public void setResultClose(int resultClose) {
        this.resultClose = resultClose;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getIco() {
        return ico;
    }

    public void setIco(int ico) {
        this.ico = ico;
    }


    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the private constructor; any field added
     * to the parcel has to be written and read in the same sequence.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mData);
    }

    /**
     * Android uses this creator to rebuild dialogs and arrays of them from a parcel. It must stay
     * public, static, final and named CREATOR to be found.
     */
    public static final Parcelable.Creator<ClsDialog> CREATOR = new Parcelable.Creator<ClsDialog>() {
        public ClsDialog createFromParcel(Parcel in) {
            return new ClsDialog(in);
        }

        public ClsDialog[] newArray(int size) {
            return new ClsDialog[size];
        }
    };

    /**
     * Restores only mData; every other field keeps its declared default, so after unparcelling
     * statusDialog is CLOSE and screenID is -1.
     */
    private ClsDialog(Parcel in) {
        mData = in.readInt();
    }
}
