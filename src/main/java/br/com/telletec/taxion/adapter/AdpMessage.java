/*
 * Renders ClsMessage chat entries as outgoing or incoming bubbles according to their origin field.
 * Each entry shows its time as HH:mm, and a date header appears above the first message of each
 * day. The header test compares each message's calendar day with the one just before it in the
 * list, so the list must be in chronological order to get one header per day. One photo, passed to
 * the constructor, serves as the profile image on every row.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.util.ClsUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdpMessage extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<ClsMessage> obj;
	/**
	 * Shared by all rows; null means the placeholder image is used.
	 */
	private byte[] photo;
    private int dayOld;
	
	public AdpMessage(Context context, ArrayList<ClsMessage> results, byte[] photo){
		 mInflater = LayoutInflater.from(context);
		 obj = results;
		 this.photo = photo;
	}
 
	public int getCount() {
		return obj.size();
	}
 
	/**
	 * Any lookup failure returns an empty string instead of a ClsMessage.
	 */
	public Object getItem(int position) {
		Object value = "";
		
		try {
			value = obj.get(position);
		} catch (Exception e) {}
		
		return value;
	}
 
	public long getItemId(int position) {
		return position;
	}
 
	static class ViewHolder {
        View lytMessageIn;
        View lytMessageOut;
        TextView txtHeader;
        CircleImageView profile_image;
        TextView txtMessageIn;
        TextView txtDataIn;
        TextView txtMessageOut;
        TextView txtDataOut;
	}
 
	public boolean isEnabled(int position) {
	    return true;
	}
 
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null) {
		    convertView = mInflater.inflate(R.layout.lyt_lst_message, parent, false);
        	holder = new ViewHolder();
			holder.lytMessageIn = convertView.findViewById(R.id.lytMessageIn);
            holder.lytMessageOut = convertView.findViewById(R.id.lytMessageOut);
            holder.txtHeader = (TextView) convertView.findViewById(R.id.txtHeader);
			holder.profile_image  = (CircleImageView) convertView.findViewById(R.id.profile_image);
            holder.txtMessageIn = (TextView) convertView.findViewById(R.id.txtMessageIn);
            holder.txtDataIn = (TextView) convertView.findViewById(R.id.txtDataIn);
            holder.txtMessageOut = (TextView) convertView.findViewById(R.id.txtMessageOut);
            holder.txtDataOut = (TextView) convertView.findViewById(R.id.txtDataOut);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // The day is formatted as yyyyMMdd and parsed as an int so that days compare as single
        // numbers. This needs convertDateTimeToString to give only digits for that pattern, or
        // parseInt throws.
        if (viewHeader(position, Integer.parseInt(ClsUtil.convertDateTimeToString(obj.get(position).getDataHota(), "yyyyMMdd")))) {
            holder.txtHeader.setText(ClsUtil.convertDateTimeToString(obj.get(position).getDataHota(), "dd/MM/yyyy"));
            holder.txtHeader.setVisibility(View.VISIBLE);
        }else{
            holder.txtHeader.setVisibility(View.GONE);
        }

        dayOld = Integer.parseInt(ClsUtil.convertDateTimeToString(obj.get(position).getDataHota(), "dd"));

        // Origin 1 shows only the outgoing layout and any other value shows only the incoming one.
        // Both visibilities are set every time so a recycled row never shows both bubbles.
        if (obj.get(position).getOrigin() == 1) {
            holder.lytMessageIn.setVisibility(View.GONE);
            holder.lytMessageOut.setVisibility(View.VISIBLE);
            holder.txtMessageOut.setText(obj.get(position).getMessage());
            holder.txtDataOut.setText(ClsUtil.convertDateTimeToString(obj.get(position).getDataHota(), "HH:mm"));
        }else{
            holder.lytMessageIn.setVisibility(View.VISIBLE);
            holder.lytMessageOut.setVisibility(View.GONE);
            holder.txtMessageIn.setText(obj.get(position).getMessage());
            holder.txtDataIn.setText(ClsUtil.convertDateTimeToString(obj.get(position).getDataHota(), "HH:mm"));
        }

        // When present, the photo bytes are decoded again on every bind.
        if (photo == null) {
            holder.profile_image.setImageResource(R.drawable.ic_fotocooperado_small);
        } else {
            holder.profile_image.setImageBitmap(ClsUtil.convertBytesToBitmap(photo));
        }

		return convertView;
	}

    /**
     * Returns true for the first row and for any row whose day differs from the previous row's.
     * Equal yyyyMMdd values mean the same day, so no header is shown. The day argument must be the
     * current row's yyyyMMdd value.
     */
    private boolean viewHeader(int position, int day) {
        if(position == 0){
            return true;
        }else {
            // For any position above zero this check always passes; the false branch is reached
            // only for a negative position.
            if ((position - 1) >= 0) {
                return Integer.parseInt(ClsUtil.convertDateTimeToString(obj.get(position - 1).getDataHota(), "yyyyMMdd")) != day;
            }else{
                return false;
            }
        }
    }
}
