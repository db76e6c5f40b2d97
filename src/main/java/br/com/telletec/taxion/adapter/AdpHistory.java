/*
 * Binds ClsHistory ride records into rows with a photo, a scheduled-or-plain ride icon, date,
 * origin, destination and a star rating image. It forwards two taps to IneHistory listeners: the
 * rating image calls onSetRating and the menu button calls onGetHistory, each with the row's
 * record. The listener list is static, so every AdpHistory instance shares it and it outlives any
 * one adapter. addHisListener keeps at most one listener by clearing the list first. Rating images
 * are looked up by name at bind time through AppSingleton's context.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.IneHistory;
import br.com.telletec.taxion.ui.AppSingleton;
import br.com.telletec.taxion.util.ClsUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdpHistory extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<ClsHistory> obj;

    //Interfaces
    private static List<IneHistory> hisListeners = new ArrayList<IneHistory>();

	public AdpHistory(Context context, ArrayList<ClsHistory> results){
		 mInflater = LayoutInflater.from(context);
		 obj = results;
	}
 
	public int getCount() {
		return obj.size();
	}
 
	/**
	 * On any lookup exception this returns an empty string, not null; getItemOs below returns null
	 * in the same case.
	 */
	public Object getItem(int position) {
		Object value = "";
		
		try {
			value = obj.get(position);
		} catch (Exception e) {}
		
		return value;
	}

    public ClsHistory getItemOs(int position) {
        ClsHistory value = null;

        try {
            value = obj.get(position);
        } catch (Exception e) {}

        return value;
    }
 
	public long getItemId(int position) {
		return position;
	}
 
	static class ViewHolder {
		CircleImageView ivPhoto;
		ImageView ivRide;
		TextView txtDate;
		TextView txtOrigin;
		TextView txtDestination;
		ImageView ivRating;
        ImageView btnMenu;
	}
 
	public boolean isEnabled(int position) {
	    return true;
	}
 
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null) {
		    convertView = mInflater.inflate(R.layout.lyt_lst_history, parent, false);
        	holder = new ViewHolder();
			holder.ivPhoto = (CircleImageView) convertView.findViewById(R.id.ivPhoto);
			holder.ivRide = (ImageView) convertView.findViewById(R.id.ivRide);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			holder.txtOrigin = (TextView) convertView.findViewById(R.id.txtOrigin);
			holder.txtDestination = (TextView) convertView.findViewById(R.id.txtDestination);
			holder.ivRating = (ImageView) convertView.findViewById(R.id.ivRating);
            holder.btnMenu = (ImageView) convertView.findViewById(R.id.btnMenu);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // A prog value of "S" selects the scheduled-ride icon, while null or any other value gets
        // the plain ride icon. The null check comes first so equals is never called on null.
        if (obj.get(position).getProg() != null && obj.get(position).getProg().equals("S")) {
           holder.ivRide.setImageResource(R.drawable.ic_ride_scheduled_history);
        }else{
           holder.ivRide.setImageResource(R.drawable.ic_ride_history);
        }

        // A null photo falls back to the placeholder; otherwise the bytes are decoded into a
        // bitmap again on every bind.
        if (obj.get(position).getPhoto() == null) {
            holder.ivPhoto.setImageResource(R.drawable.ic_fotocooperado_medium);
        } else {
            holder.ivPhoto.setImageBitmap(ClsUtil.convertBytesToBitmap(obj.get(position).getPhoto()));
        }

        holder.txtDate.setText(obj.get(position).getPrevisionDate());
		// Origin reads as "address, number - neighborhood".
		holder.txtOrigin.setText(obj.get(position).getAddress() + ", " + obj.get(position).getAddressNumber() + " - " + obj.get(position).getNeighborhood());
		holder.txtDestination.setText(obj.get(position).getDestination());

        // The drawable name is built from the rating, so rating 3 gives ic_avaliacao_stars_3.
        // getIdentifier returns 0 when no drawable has that name, so a rating without a matching
        // image gets no valid resource id.
        String imageName = "ic_avaliacao_stars_" + String.valueOf(obj.get(position).getRating());
        int resID = AppSingleton.getContext().getResources().getIdentifier(imageName , "drawable", AppSingleton.getContext().getPackageName());
        holder.ivRating.setImageResource(resID);

        // Both click listeners are re-created per bind and read the record at the captured
        // position only when tapped.
        holder.ivRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSetRating(obj.get(position));
            }
        });

        holder.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGetHistory(obj.get(position));
            }
        });

		return convertView;
	}

    /* Interfaces */
    private void onGetHistory(ClsHistory value) {
        for (IneHistory hl : hisListeners) {
            hl.onGetHistory(value);
        }
    }

    private void onSetRating(ClsHistory value) {
        for (IneHistory hl : hisListeners) {
            hl.onSetRating(value);
        }
    }

    /**
     * Clears the list before adding, so only the newest listener receives events, and registering
     * the same listener twice still leaves a single entry.
     */
    public static void addHisListener(IneHistory listener) {
        if (hisListeners.size() > 0) {
            hisListeners.clear();
        }

        hisListeners.add(listener);
    }

    public static void removeHisListener(IneHistory listener) {
        hisListeners.remove(listener);
    }
}
