/*
 * Shows a modal message dialog with a text line, an icon, a progress bar and up to two buttons.
 * Its displayed state is mirrored in a ClsDialog object, so setDlg can reapply it later, including
 * timers. The show overloads reset that state through clearDialog, mark it OPEN and apply the
 * icon, cancelability and progress bar; the longest overload also arms an auto-close timer and a
 * repeating scan timer. Most setters write to dlg first and touch widgets only while the dialog is
 * showing. Button clicks, back-press cancels, timed closes and scan ticks go to every registered
 * IneDialog listener.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDialog.TypeStatusDialog;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.util.ClsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActDialog extends Dialog implements View.OnClickListener, Serializable{
	
	private static final long serialVersionUID = 125441L;
	
	private TextView txtInfo;
	private ImageView imgIco;
	private ProgressBar pbProgress;
	private RelativeLayout lytButton;
	private Button btnButton1;
	private Button btnButton2;

	/**
	 * Holds the dialog's full logical state, including both Timers, so that setObjectClass can
	 * rebuild the views from it.
	 */
	private ClsDialog dlg;
	
	/**
	 * Needed so that timer callbacks, which run on Timer threads, can post view changes through
	 * runOnUiThread.
	 */
	private Activity act;
	private List<IneDialog> dialogListeners = new ArrayList<IneDialog>();
	
	public ClsDialog getDlg() {
		return dlg;
	}

	public void setDlg(ClsDialog dlg) {
		this.dlg = dlg;
		// Replays the given state onto the widgets. Timers are rearmed for the time still left,
		// and a state saved as CLOSING is dismissed at once.
		this.setObjectClass(this.dlg);
	}
	
	/**
	 * Any exception thrown by show() is swallowed, so a failed show leaves dlg unchanged and is
	 * not reported.
	 */
	public void setShow(){
		try {
			this.show();	
		} catch (Exception e) {
			
		}
	}
	
	public ActDialog(Activity act){
		super(act, R.style.taxion_dialog);
		this.act = act;
		
		this.dlg = new ClsDialog();
		removeBar();
		setContentView(R.layout.lyt_sus_dialog);
	}
	
	public ActDialog(Activity act, Context context){
		super(context, R.style.taxion_dialog);
		this.act = act;
		
		this.dlg = new ClsDialog();
		removeBar();
		setContentView(R.layout.lyt_sus_dialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The widgets are looked up only here, so they stay null until the first show; the setters
		// guard widget access with isShowing().
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature throws once content has been set, and the constructor has already
		// set it, so this call ends in removeBar's catch.
		removeBar();
		ClsUtil.setLanguage();
		
		setContentView(R.layout.lyt_sus_dialog);
		
		initializeObjects();
		loadListeners();
	}
	
	private void initializeObjects(){
		try {
			txtInfo = (TextView) findViewById(R.id.txtInfo);
			imgIco = (ImageView) findViewById(R.id.imgIco);

			pbProgress = (ProgressBar) findViewById(R.id.pbProgress);	
			
			lytButton = (RelativeLayout) findViewById(R.id.lytButton);
			btnButton1 = (Button) findViewById(R.id.btnButton1);
			btnButton2 = (Button) findViewById(R.id.btnButton2); 
		} catch (Exception e) {
			
		}
	}
	
	private void loadListeners(){
		try {	
			btnButton1.setOnClickListener(this);
			btnButton2.setOnClickListener(this);
		} catch (Exception e) {
			
		}
	}
	
	public void show(int ico){
		// Unlike the other overloads, this one does not call clearDialog, so earlier text, buttons
		// and timers stay in place.
		super.show();
		setIco(ico);
		
		dlg.setStatusDialog(TypeStatusDialog.OPEN);
	    dlg.setVisible(true);		    
	}
	
	public void show(int ico, boolean progressBarVisible, boolean ativeCancel){
		// super.show() must come first, because the first show runs onCreate and binds the widgets
		// that clearDialog then blanks.
		super.show();
		
		clearDialog();

		dlg.setStatusDialog(TypeStatusDialog.OPEN);
	    dlg.setVisible(true);
	    dlg.setAtiveCancel(ativeCancel);
	    dlg.setVisibleProgress(progressBarVisible);
		    
		setIco(ico);
		
	    setCancelable(dlg.isAtiveCancel());
	    setCanceledOnTouchOutside(false);
	    
	    setProgressVisible(dlg.isVisibleProgress());
	}

	public void show(int ico, boolean progressBarVisible, boolean ativeCancel, long timeout, int result_close, Object value, long scanTime){
		super.show();
		
		clearDialog();

	    // lifetime stores the start time, so setObjectClass can work out the time left. For
	    // example, timeout 8000 reapplied 3000 ms later rearms the close timer for 5000 ms.
	    dlg.setTimeout(timeout);//milisegundos (tempo/milisegundos = segundos; ex.: 8000/1000 = 8 segundos)
	    dlg.setLifetime(System.currentTimeMillis());//milisegundos
	    dlg.setStatusDialog(TypeStatusDialog.OPEN);
	    dlg.setVisible(true);
	    dlg.setAtiveCancel(ativeCancel);
	    dlg.setVisibleProgress(progressBarVisible);
	    dlg.setResultClose(result_close);
	    dlg.setValue(value);
	    dlg.setScanTime(scanTime);
	    
	    setIco(ico);
	    
	    setCancelable(dlg.isAtiveCancel());
	    setCanceledOnTouchOutside(false);
	    
	    setProgressVisible(dlg.isVisibleProgress());
	    
	    // setAutoClose cancels any scan timer, so it must run before setScan; in the reverse order
	    // the scan would be stopped.
	    if(timeout > 0)
	    	setAutoClose(dlg.getTimeout(), dlg.getResultClose(), dlg.getValue());
	    
	    if(scanTime > 0)
	    	setScan(dlg.getScanTime(), dlg.getResultClose(), dlg.getValue());
	}

	public void setResultClose(int result_close){
		dlg.setResultClose(result_close);
	}
	
	/**
	 * Opens a blocking dialog tied to a screen ID, which is later reported by cancel(). It keeps
	 * the current icon, and cancel is always disabled.
	 */
	public void show(boolean progressBarVisible, int screenID){
		super.show();
		
		clearDialog();
		
		dlg.setStatusDialog(TypeStatusDialog.OPEN);
	    dlg.setVisible(true);
	    dlg.setScreenID(screenID);
	    dlg.setVisibleProgress(progressBarVisible);
	    dlg.setAtiveCancel(false);
		    
		setScreenID(dlg.getScreenID());
	    setCancelable(dlg.isAtiveCancel());
	    setCanceledOnTouchOutside(false);
	    
	    setProgressVisible(dlg.isVisibleProgress());
	}
	
	/**
	 * Em vez de usar o isShowing no objeto por poder ser nulo, é possível usar o dlg.isVisible para verificar se o dialog está aberto ou não
	 */
	@Override
	public boolean isShowing(){
		return super.isShowing();
	}
	
	@Override
	public void dismiss(){
		try {
			if(dlg.getTmScanTime() != null)
				dlg.getTmScanTime().cancel();
			
			if(dlg.getTmLifetime() != null)
				dlg.getTmLifetime().cancel();
			
			super.dismiss();
			
			dlg.setStatusDialog(TypeStatusDialog.CLOSE);
		    dlg.setVisible(false);	
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Hides the buttons and progress bar and shows a final message. A null text closes at once;
	 * otherwise the status becomes CLOSING and the dialog closes after delay ms. For example,
	 * ("Done", 3, 2000, x) shows "Done" and after 2 s listeners receive onDismiss(3, x). A
	 * result_close of -1 closes without notifying.
	 */
	public void dismissTime(String text, final int result_close, final int delay, final Object value){
		setLytButtonVisible(false);
		setProgressVisible(false);
		
		setText(text);
		
		if(text == null)
		{
			if(isShowing())
				dismiss();
		
			if(result_close != -1)
				onDismiss(result_close, value);
		}
		else
		{
			dlg.setStatusDialog(TypeStatusDialog.CLOSING);
		    // This Timer is local and not stored in dlg, so neither dismiss nor clearDialog
		    // cancels it.
		    Timer myTimer = new Timer();
					myTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							act.runOnUiThread(new Runnable() {	
								@Override
								public void run() {
									try {
										if(isShowing())
											dismiss();
									} catch (Exception e) {
										
									}
									/**
									 * Caso result_close for -1, QUER dizer NÃO é para executar nada
									 */
									if(result_close != -1)
										onDismiss(result_close, value);
								}
							});
						}
		              }, delay);
		}
	}

	/**
	 * Same flow as the String version. dlg keeps only text.toString(), so the styling is lost if
	 * the state is reapplied through setDlg.
	 */
	public void dismissTime(Spanned text, final int result_close, final int delay, final Object value){
		setLytButtonVisible(false);
		setProgressVisible(false);
		
		setText(text);
		
		if(text == null)
		{
			if(isShowing())
				dismiss();
		
			if(result_close != -1)
				onDismiss(result_close, value);
		}
		else
		{
			dlg.setStatusDialog(TypeStatusDialog.CLOSING);
		    Timer myTimer = new Timer();
					myTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							act.runOnUiThread(new Runnable() {	
								@Override
								public void run() {
									try {
										if(isShowing())
											dismiss();
									} catch (Exception e) {
										
									}
									/**
									 * Caso result_close for -1, QUER dizer NÃO é para executar nada
									 */
									if(result_close != -1)
										onDismiss(result_close, value);
								}
							});
						}
		              }, delay);
		}
	}
	
	/**
	 * text may be a String or a Spanned; any other type leaves the current text unchanged. Unlike
	 * dismissTime, listeners always get the four-argument onDismiss, whether after delay ms or,
	 * for null or empty text, at once.
	 */
	public void dismissTimeCustom(Object text, final int delay, final Object value, final Object type, final Object typeAction, final String message){
		setLytButtonVisible(false);
		setProgressVisible(false);
		
		if(text instanceof String)
			setText((String)text);
		else if(text instanceof Spanned)
			setText((Spanned)text);

		if(text != null && !text.equals(""))
		{
			setLytButtonVisible(false);
			setProgressVisible(false);
			
			dlg.setStatusDialog(TypeStatusDialog.CLOSING);
		    Timer myTimer = new Timer();
					myTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							act.runOnUiThread(new Runnable() {	
								@Override
								public void run() {
									if(isShowing())
										dismiss();
									
									onDismiss(value, type, typeAction, message);
								}
							});
						}
		              }, delay);
		}
		else
		{
			// When the dialog is not showing, only dlg's button and progress flags are cleared,
			// because the view updates are skipped.
			if(isShowing())
				dismiss();
			else
			{
				setLytButtonVisible(false);
				setProgressVisible(false);	
			}
				
			onDismiss(value, type, typeAction, message);
		}
	}
	
	/**
	 * Shows button 1 with this label, and clicks report code with a null value.
	 */
	public void setPositiveButton1(int code, String nameButton){
		updateButton(nameButton, code, 1, null);
	}
	
	public void setPositiveButton2(int code, String nameButton){
		updateButton(nameButton, code, 2, null);
	}
	
	/**
	 * Método usado para agregar valor ao button
	 * Útil para posteriormente o mesmo ser usado em uma acão do button
	 * @param code
	 * @param nameButton
	 * @param value
	 */
	public void setPositiveButton1(int code, String nameButton, Object value){
		updateButton(nameButton, code, 1, value);
	}
	
	/**
	 * Método usado para agregar valor ao button
	 * Útil para posteriormente o mesmo ser usado em uma acão do button
	 * @param code
	 * @param nameButton
	 * @param value
	 */
	public void setPositiveButton2(int code, String nameButton, Object value){
		updateButton(nameButton, code, 2, value);
	}
	
	/**
	 * Returns a View visibility constant read from the widget, so onCreate must have run.
	 */
	public int getVisibleButton1(){
		return btnButton1.getVisibility();
	}
	
	public int getVisibleButton2(){
		return btnButton2.getVisibility();
	}
	
	private void clearDialog(){
		// A zero timeout and zero scan time mean that setObjectClass below arms no timers.
		dlg.setTimeout(0);//milisegundos (tempo/milisegundos = segundos; ex.: 8000/1000 = 8 segundos)
	    dlg.setScanTime(0);//milisegundos
	    if(dlg.getTmScanTime() != null)
	    	dlg.getTmScanTime().cancel();
	    dlg.setTmScanTime(null);
	    dlg.setLifetime(0);//milisegundos
	    if(dlg.getTmLifetime() != null)
	    	dlg.getTmLifetime().cancel();
	    dlg.setTmLifetime(null);
	    // -1 is the "none" marker, both for result codes (no onDismiss) and for button codes.
	    dlg.setResultClose(-1);
	    dlg.setValue(null);
	    
		dlg.setScreenID(-1);
		
		dlg.setText("");
		dlg.setIco(R.drawable.ic_launcher);
	    dlg.setVisible(false);
	    dlg.setCodeButton1(-1);
	    dlg.setTextButton1("");
	    dlg.setValueButton1(null);
	    dlg.setVisibleButton1(false);
	    dlg.setCodeButton2(-1);
	    dlg.setTextButton2("");
	    dlg.setValueButton2(null);
	    dlg.setVisibleButton2(false);
	    dlg.setAtiveCancel(false);
	    dlg.setVisibleLayoutButton(false);
	    dlg.setVisibleProgress(false);
	    dlg.setStatusDialog(TypeStatusDialog.CLOSE);
	    
		// Pushes the blank state to the widgets. Its status is CLOSE, so this does not trigger a
		// dismiss.
		setObjectClass(dlg);		
	}
	
	private void setObjectClass(ClsDialog dlg){
		setIco(dlg.getIco());
		
		setText(dlg.getText());
		setProgressVisible(dlg.isVisibleProgress());
		setTextButton1(dlg.getTextButton1());
		setButton1Visible(dlg.isVisibleButton1());
		setTextButton2(dlg.getTextButton2());
		setButton2Visible(dlg.isVisibleButton2());
		
		setLytButtonVisible(dlg.isVisibleLayoutButton());
		
		if(dlg.getTimeout() > 0){
			// Time left is timeout minus the time elapsed since lifetime. For example, timeout
			// 8000 with lifetime 10000 ms ago gives -2000, which is clamped to 0, so the dialog
			// closes immediately.
			long diff = dlg.getTimeout() - (System.currentTimeMillis() - dlg.getLifetime());
			
			if(diff < 0)
				diff = 0;
			
			setAutoClose(diff, dlg.getResultClose(), dlg.getValue());
		}
		
		if(dlg.getScanTime() > 0)
	    	setScan(dlg.getScanTime(), dlg.getResultClose(), dlg.getValue());
		
		// A CLOSING state cannot carry over dismissTime's local timer, so it is finished here with
		// an immediate dismiss.
		if(dlg.getStatusDialog() == TypeStatusDialog.CLOSING){
			dismiss();
		}
	}
	
	public void setIco(int ico){	
		dlg.setIco(ico);
		
		// updateIco posts to the UI thread, so this setter may be called from timer threads.
		if(isShowing())
			updateIco(ico);
	}
	
	public void setText(String text){
		dlg.setText(text);
		
		if(isShowing())
			updateText(text);
	}
	
	public String getText(){
		// Reads the TextView rather than dlg, so it requires the widgets to be bound.
		return txtInfo.getText().toString();
	}
	
	public void setText(Spanned text){
		dlg.setText(text != null ? text.toString() : null);
		
		if(isShowing())
			updateText(text);
	}
	
	public void setTextButton1(String text){
		dlg.setTextButton1(text);
		
		if(isShowing())
			btnButton1.setText(text);
	}
	
	public void setTextButton2(String text){	
		dlg.setTextButton2(text);
		
		if(isShowing())
			btnButton2.setText(text);
	}
	
	/**
	 * Altera o icone atual para outro
	 * @param resId
	 */
	public void setIcon(int resId){
		// Unlike setIco, this does not record the icon in dlg, so setDlg or clearDialog restores
		// the stored icon.
		if(isShowing())
			imgIco.setImageResource(resId);
	}
	
	public void setProgressVisible(boolean value){
		dlg.setVisibleProgress(value);
		
		if(isShowing())
			pbProgress.setVisibility((value)?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Método para verificar se o progress está ou não visível
	 * @return
	 */
	public boolean getProgressVisible(){
		if(isShowing())
			return (pbProgress.getVisibility() == View.VISIBLE);
		else
			return false;
	}
	
	public void setLytButtonVisible(boolean value){
		dlg.setVisibleLayoutButton(value);
		
		if(isShowing())
			lytButton.setVisibility((value)?View.VISIBLE:View.GONE);
	}
	
	public void setButton1Visible(boolean value){
		dlg.setVisibleButton1(value);
		
		if(isShowing())
			btnButton1.setVisibility((value)?View.VISIBLE:View.INVISIBLE);
	}
	
	public void setButton2Visible(boolean value){
		dlg.setVisibleButton2(value);
		
		if(isShowing())
			btnButton2.setVisibility((value)?View.VISIBLE:View.INVISIBLE);
	}
	
	private void removeBar(){
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Exceptions are swallowed. For example, the onCreate call fails silently after
			// content is set, while the fullscreen flag is still applied by the constructor's
			// call.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		} catch (Exception e) {
			
		}
	}
	
	private void updateIco(final int ico){		
		act.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try {
					imgIco.setImageResource(ico);
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void updateText(final String newText){		
		act.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try {
					txtInfo.setText(newText);
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void updateText(final Spanned newText){		
		act.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try {
					txtInfo.setText(newText);
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	/**
	 * Runs on the UI thread. It stores code and value in dlg, then shows the button row and the
	 * button. item 1 selects button 1, and any other value selects button 2.
	 */
	private void updateButton(final String newText, final int code, final int item, final Object value){		
		act.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try {
					if(item == 1){
						dlg.setCodeButton1(code);
						dlg.setValueButton1(value);
						
						setLytButtonVisible(true);
						setButton1Visible(true);
						setTextButton1(newText);
					}else{
						dlg.setCodeButton2(code);
						dlg.setValueButton2(value);
						
						setLytButtonVisible(true);
						setButton2Visible(true);
						setTextButton2(newText);					
					}
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void onDismiss(int value, Object result) {
	    // Listeners are called in registration order on the calling thread, which is the UI thread
	    // for timer-driven events.
	    for(IneDialog dl: dialogListeners)
	        dl.onDismiss(value, result);
	}
	
	private void onButton1(int code, Object value) {
	    for(IneDialog dl: dialogListeners)
	        dl.onButton1(code, value);
	}
	
	private void onButton2(int code, Object value) {
	    for(IneDialog dl: dialogListeners)
	        dl.onButton2(code, value);
	}
	
	/**
	 * Método onCancel adicionado para capturar a presa do botão back
	 * @param screenID
	 */
	private void onCancel(int screenID){
		for(IneDialog dl: dialogListeners)
	        dl.onCancel(screenID);
	}
	
	/**
	 * Método para retornar a ação de typeResp aos listeners, junto com typeAction e a mensagem
	 */
	private void onDismiss(Object result, Object typeResp, Object typeAction, String message){
		for(IneDialog dl: dialogListeners)
			dl.onDismiss(result, typeResp, typeAction, message);
	}
	
	private void onScan(int value, Object result) {
	    for(IneDialog dl: dialogListeners)
	        dl.onScan(value, result);
	}
	
	public void addListener(IneDialog listener) {
	    // There is no duplicate check, so a listener added twice receives every event twice, and
	    // there is no removal method.
	    dialogListeners.add(listener);
	}
	
	@Override
	public void onClick(View v) {
		// Views are compared by identity. The code and value reported are those last stored by
		// setPositiveButton1 or setPositiveButton2.
		if(v == btnButton1)
			onButton1(dlg.getCodeButton1(), dlg.getValueButton1());
		else if(v == btnButton2)
			onButton2(dlg.getCodeButton2(), dlg.getValueButton2());
	}
	
	/**
	 * Método cancel adicionado para capturar a presa do botão back
	 */
	@Override
	public void cancel(){
		// Dialog.cancel calls dismiss(), so the override above also stops the timers. The screen
		// ID is -1 unless show(boolean, int) or setScreenID set it.
		super.cancel();
		
		onCancel(dlg.getScreenID());		
	}
	
	public Object getValueButton1(){
		return dlg.getValueButton1();
	}
	
	public Object getValueButton2(){
		return dlg.getValueButton2();
	}
	
	public int getScreenID(){
		return dlg.getScreenID();
	}
	
	public void setScreenID(int screenID){
		dlg.setScreenID(screenID);
	}
	
	public boolean getAtiveCancel() {
		return dlg.isAtiveCancel();
	}
	
	/** 
	 * Método para setar o TimerTask lifetime do dialog de forma automática
	 * @param timeout O tempo limite do dialog para saber o quanto ele deve durar até ser fechado
	 * @param result_close O identificador do dialog, posteriormente pode ser usado no onDismiss
	 * @param value
	 */
	private void setAutoClose(long timeout, final int result_close, final Object value){
		// Both timers are cancelled, so starting a new auto-close also stops scanning.
		if(dlg.getTmScanTime() != null)
    		dlg.getTmScanTime().cancel();
		
		if(dlg.getTmLifetime() != null)
    		dlg.getTmLifetime().cancel();
		
		dlg.setTmLifetime(new Timer());
		dlg.getTmLifetime().schedule(new TimerTask() {
			@Override
			public void run() {
				act.runOnUiThread(new Runnable() {	
					@Override
					public void run() {							
						try {
							if(isShowing())
								dismiss();
														
							if(result_close != -1)
								onDismiss(dlg.getResultClose(), value);
						} catch (Exception e) {
							
						}
					}
				});
			}
          }, timeout);
	}
	
	/**
	 * Uses fixed-delay scheduling: the first onScan fires after 1000 ms, then every scanTime ms.
	 * For example, scanTime 500 gives ticks at 1000, 1500, 2000 ms and so on, until dismiss,
	 * clearDialog or setAutoClose cancels it.
	 */
	private void setScan(long scanTime, final int result_close, final Object value){
    	if(dlg.getTmScanTime() != null)
    		dlg.getTmScanTime().cancel();
    	
		dlg.setTmScanTime(new Timer());
		dlg.getTmScanTime().schedule(new TimerTask() {
			@Override
			public void run() {
				act.runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						try {
							onScan(result_close, value);
						} catch (Exception e) {
							
						}
					}
				});
			}
          }, 1000, scanTime);	
    }
	
	/**
	 * Fecha o dialog diretamente com "super.dismiss();", sem cancelar os timers nem atualizar o status em dlg
	 */
	public void dismissForce(){
		try {
			super.dismiss();							
		} catch (Exception e) {}
	}
}
