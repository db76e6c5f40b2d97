/*
 * Shows a list of ClsBusiness objects in a list view, one business name per lyt_lst_item row, with
 * the row icon hidden. Rows are recycled through a ViewHolder kept in the view tag, so
 * findViewById runs only when a new row is inflated.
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
import br.com.telletec.taxion.model.ClsBusiness;

import java.util.ArrayList;

public class AdpSearchBusiness extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Kept by reference, not copied, so later changes to the caller's list show up when rows are
	 * drawn again.
	 */
	private ArrayList<ClsBusiness> obj;

	public AdpSearchBusiness(Context context, ArrayList<ClsBusiness> results){
		mInflater = LayoutInflater.from(context);
		obj = results;
	}

	public int getCount() {
		return obj.size();
	}

	public Object getItem(int position) {
		return obj.get(position);
	}

	public long getItemId(int position) {
		// The position is used as the id, so an item's id changes whenever items before it are
		// added or removed.
		return position;
	}

	static class ViewHolder {
		TextView txtValue;
		ImageView ivIco;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lyt_lst_item, parent, false);
			holder = new ViewHolder();
			holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
			holder.ivIco = (ImageView) convertView.findViewById(R.id.ivIco);
			// Hidden once, at inflation; a recycled row stays hidden because nothing here sets the
			// icon visible again.
			holder.ivIco.setVisibility(View.GONE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtValue.setText(obj.get(position).getName());

		return convertView;
	}
}
