/*
 * Shows a transparent dialog built from a caller-supplied layout, tagged with a key. Tapping the
 * root layout reports onClickLayout with action -1, and tapping the button area reports action 1;
 * both then close the dialog. Toggling the checkbox reports its checked state and leaves the
 * dialog open. The layout must contain the lytDemoMain, chkNotShow and lytBtn1 ids; otherwise the
 * lookups or listener setup fail inside the catch blocks and clicks stay unwired.
 */
package br.com.telletec.taxion.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.IneDialogDemo;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.ArrayList;
import java.util.List;

public class ActDialogDemo extends Dialog implements View.OnClickListener {
	
	private RelativeLayout lytLayout;
	private CheckBox chkNotShow;
	private RelativeLayout lytBtn1;

	private int layoutId;
	/**
	 * Passed back unchanged with every event, so one listener can tell several demos apart.
	 */
	private String key;
	
	private List<IneDialogDemo> dialogListeners = new ArrayList<IneDialogDemo>();
	
	public ActDialogDemo(Context context, int layoutId, String key){
		super(context, R.style.taxion_transparent);
		this.layoutId = layoutId;
		this.key = key;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ClsUtil.setLanguage();
		
		setContentView(this.layoutId);
		
		initializeObjects();
		loadListeners();
	}
	
	private void initializeObjects() {
		try {
			lytLayout = (RelativeLayout) findViewById(R.id.lytDemoMain);
			chkNotShow = (CheckBox) findViewById(R.id.chkNotShow);
			lytBtn1 = (RelativeLayout) findViewById(R.id.lytBtn1);
		} catch (Exception e) {
			
		}
	}
	
	private void loadListeners() {
		try {	
			// Forces the root transparent, whatever background the supplied layout declares.
			lytLayout.setBackgroundColor(Color.TRANSPARENT);
			
			lytLayout.setOnClickListener(this);
			chkNotShow.setOnClickListener(this);
			lytBtn1.setOnClickListener(this);
		} catch (Exception e) {
			
		}
	}
	
	private void onClickLayout(String key, int action) {
	    for(IneDialogDemo dl: dialogListeners)
	        dl.onClickLayout(key, action);
	}
	
	private void onClickCheck(String key, boolean value) {
	    for(IneDialogDemo dl: dialogListeners)
	        dl.onClickCheck(key, value);
	}
	
	public void addListener(IneDialogDemo listener) {
	    dialogListeners.add(listener);
	}
	
	@Override
	public void onClick(View v) {
		// Listeners are notified before dismiss, while the dialog is still showing.
		if(v == lytLayout) {
			onClickLayout(this.key, -1);
			this.dismiss();
		}
		else if(v == lytBtn1) {
			onClickLayout(this.key, 1);
			this.dismiss();
		}
		else if(v == chkNotShow) {
			onClickCheck(this.key, chkNotShow.isChecked());
		}
	}
	
}
