/*
 * Shows a String array as a list or spinner. Closed rows use the lyt_lst_item_pgto layout with a
 * flag icon chosen from the label text, and drop-down rows are plain black TextViews. The array is
 * also handed to the ArrayAdapter superclass, but count and item lookups here read this class's
 * own reference.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;

public class AdpMenu extends ArrayAdapter<String> {
	private LayoutInflater mInflater;
	private String[] obj;
	/**
	 * Kept so getDropDownView can build a new TextView for each drop-down row.
	 */
	private Context context;
	
	public AdpMenu(Context context, String[] values){
		super(context, R.layout.lyt_lst_item_pgto, values);
		
		this.context = context;
		this.obj = values;
		 
		mInflater = LayoutInflater.from(context);
	}
 
	public int getCount() {
		return obj.length;
	}
 
	/**
	 * Returns an empty string for an out-of-range position instead of throwing.
	 */
	public String getItem(int position) {
		String value = "";
		
		try {
			value = obj[position];
		} catch (Exception e) {}
		
		return value;
	}
 
	public long getItemId(int position) {
		return position;
	}
 
	static class ViewHolder {
		TextView txtValue;
		ImageView ivIco;
	}
 
	/**
	 * Ignores convertView and builds a fresh TextView on every call, so drop-down rows are never
	 * recycled; the black text colour is set explicitly on each one.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView label = new TextView(context);
		label.setTextColor(Color.BLACK);
		label.setText(obj[position]);

		return label;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
		    // Inflated with no parent, so the layout_ attributes on the XML root element are not
		    // applied.
		    convertView = mInflater.inflate(R.layout.lyt_lst_item_pgto, null);
        	holder = new ViewHolder();
			holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
			holder.ivIco = (ImageView) convertView.findViewById(R.id.ivIco);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtValue.setText(obj[position]);

		// Matches the language name as written in Portuguese, English or Spanish, so "Inglés" and
		// "English" both get the US flag. Any other label clears the icon so a recycled row does
		// not keep a flag from its last use.
		if (obj[position].equals("Português") || obj[position].equals("Portuguese") || obj[position].equals("Portugués")) {
			holder.ivIco.setImageResource(R.drawable.ic_language_br);
		} else if (obj[position].equals("Inglês") || obj[position].equals("English") || obj[position].equals("Inglés")) {
			holder.ivIco.setImageResource(R.drawable.ic_language_us);
		} else if (obj[position].equals("Espanhol") || obj[position].equals("Spanish") || obj[position].equals("Español")) {
			holder.ivIco.setImageResource(R.drawable.ic_language_es);
		}else{
            holder.ivIco.setImageDrawable(null);
		}
		
		return convertView;
	}
}
