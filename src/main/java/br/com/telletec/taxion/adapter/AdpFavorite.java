/*
 * Binds a list of ClsFavorite entries into rows showing a star icon, the name and "address,
 * number", and reports row taps to the Handler given by the caller. The list is held by reference,
 * so the star toggle writes its ON/OFF status straight into the caller's objects. Tapping the row
 * area posts a Message whose what is R.string.fav_solicitation and whose data Bundle carries the
 * tapped favorite under the key "resp", which is where the receiver must read it.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsFavorite;

import java.util.ArrayList;

public class AdpFavorite extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<ClsFavorite> obj;
    private Handler handler;
    private Message msg = Message.obtain();
	
	/**
	 * The handler must be non-null before any row area is tapped, since each such click calls
	 * sendMessage on it.
	 */
	public AdpFavorite(Context context, ArrayList<ClsFavorite> results, Handler handler){
		 mInflater = LayoutInflater.from(context);
		 obj = results;
        this.handler = handler;
	}
 
	public int getCount() {
		return obj.size();
	}
 
	/**
	 * Any exception from the lookup, such as a position outside the list, is swallowed and an
	 * empty string is returned instead of a ClsFavorite, so callers must check the type before
	 * casting.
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
		ImageView ivFaforite;
		TextView txtName;
		TextView txtAddress;
		RelativeLayout lytButton;
	}

	public boolean isEnabled(int position) {
	    return true;
	}
 
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null) {
		    convertView = mInflater.inflate(R.layout.lyt_lst_favorite, parent, false);
        	holder = new ViewHolder();
			holder.ivFaforite = (ImageView) convertView.findViewById(R.id.ivFavorite);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);
			holder.lytButton = (RelativeLayout) convertView.findViewById(R.id.lytButton);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // The icon is set from the stored status on every bind, so a recycled view never keeps the
        // star of the row it showed before.
        if (obj.get(position).getStatus() == ClsFavorite.typeFavorite.ON){
            holder.ivFaforite.setImageResource(R.drawable.ic_favorite);
        }else{
            holder.ivFaforite.setImageResource(R.drawable.ic_unfavorite);
        }
		
		holder.txtName.setText(obj.get(position).getName());
		holder.txtAddress.setText(obj.get(position).getAddress() + ", " +
								  obj.get(position).getAddressNumber());

        // Stops the star from taking focus in touch mode, so the first tap on it is delivered as a
        // click.
        holder.ivFaforite.setFocusableInTouchMode(false);
        // Listeners are set anew on each bind and capture this call's position, so a recycled view
        // acts on the row it now shows. Toggling only flips the in-memory status and the icon;
        // nothing is sent to the handler.
        holder.ivFaforite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (obj.get(position).getStatus() == ClsFavorite.typeFavorite.OFF) {
                    holder.ivFaforite.setImageResource(R.drawable.ic_favorite);
                    obj.get(position).setStatus(ClsFavorite.typeFavorite.ON);
                }else{
                    holder.ivFaforite.setImageResource(R.drawable.ic_unfavorite);
                    obj.get(position).setStatus(ClsFavorite.typeFavorite.OFF);
                }
            }
        });

        holder.lytButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The favorite is stored as a Serializable under "resp".
                Bundle data = new Bundle();
                data.putSerializable("resp", obj.get(position));

                // a Message can only be queued once, so take a fresh one per click
                msg = Message.obtain();
                msg.what = R.string.fav_solicitation;
                msg.setData(data);
                handler.sendMessage(msg);
            }
        });

		return convertView;
	}
}
