/*
 * Shows a String array of ride menu actions and chooses each row's icon by position rather than by
 * text. The icon set depends on the array length: a four-item menu and any other length use
 * different position-to-icon tables, and the second has an extra ic_view entry at position 2.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;

/**
 * Typed as ArrayAdapter<Object> while the data is a String array; getItem hands those strings back
 * as Object.
 */
public class AdpMenuRide extends ArrayAdapter<Object> {
	private LayoutInflater mInflater;
	private String[] obj;
	
	public AdpMenuRide(Context context, String[] values){
		super(context, R.layout.lyt_lst_item, values);
		
		this.obj = values;
		 
		mInflater = LayoutInflater.from(context);
	}
 
	public int getCount() {
		return obj.length;
	}
 
	/**
	 * An out-of-range position gives an empty string.
	 */
	public Object getItem(int position) {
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
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null) {
		    convertView = mInflater.inflate(R.layout.lyt_lst_item, null);
        	holder = new ViewHolder();
			holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
			holder.ivIco = (ImageView) convertView.findViewById(R.id.ivIco);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtValue.setText(obj[position]);

        // With four items, positions 0 to 3 map to the rating, eraser, new-ride and balloon icons,
        // so position 2 gets ic_newride.
        if(obj.length == 4){
            switch(position){
                case 0:
                    holder.ivIco.setImageResource(R.drawable.ic_rating);
                    break;

                case 1:
                    holder.ivIco.setImageResource(R.drawable.ic_eraser);
                    break;

                case 2:
                    holder.ivIco.setImageResource(R.drawable.ic_newride);
                    break;

                case 3:
                    holder.ivIco.setImageResource(R.drawable.ic_balloon_blue);
                    break;
            }
        }else {
            // For any other length, position 2 gets ic_view and the new-ride and balloon icons
            // move to positions 3 and 4. A position not covered by a case matches nothing, so the
            // icon keeps whatever image the view already had.
            switch (position) {
                case 0:
                    holder.ivIco.setImageResource(R.drawable.ic_rating);
                    break;

                case 1:
                    holder.ivIco.setImageResource(R.drawable.ic_eraser);
                    break;

                case 2:
                    holder.ivIco.setImageResource(R.drawable.ic_view);
                    break;

                case 3:
                    holder.ivIco.setImageResource(R.drawable.ic_newride);
                    break;

                case 4:
                    holder.ivIco.setImageResource(R.drawable.ic_balloon_blue);
                    break;
            }
        }
		
		return convertView;
	}
}
