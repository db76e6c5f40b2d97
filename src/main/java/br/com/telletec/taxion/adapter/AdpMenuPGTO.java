/*
 * Lists ClsFormaPGTO payment options, each with its text and an icon picked from its numeric code.
 * When a positive discount was given to the constructor, rows whose code accepts it also show a
 * discount badge. The discount value is fixed per adapter instance and shown unchanged on every
 * eligible row.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsFormaPGTO;

import java.util.ArrayList;

public class AdpMenuPGTO extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<ClsFormaPGTO> obj;
	/**
	 * Whole-number value printed in the badge; zero or a negative value turns off all badge
	 * handling.
	 */
	private int desconto;
	
	public AdpMenuPGTO(Context context, ArrayList<ClsFormaPGTO> results, int desconto){
		 mInflater = LayoutInflater.from(context);
		 obj = results;
		 this.desconto = desconto;
	}
 
	public int getCount() {
		return obj.size();
	}
 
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
		TextView txtValue;
		TextView txtDesconto;
		ImageView ivIco;
		RelativeLayout lytDesconto;
	}

	public boolean isEnabled(int position) {
	    return true;
	}
 
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null) {
		    convertView = mInflater.inflate(R.layout.lyt_lst_item_pgto, null);
        	holder = new ViewHolder();
			holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
			holder.ivIco = (ImageView) convertView.findViewById(R.id.ivIco);
			holder.lytDesconto = (RelativeLayout) convertView.findViewById(R.id.lytDesconto);
			holder.txtDesconto = (TextView) convertView.findViewById(R.id.txtDesconto);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The row text comes from toString of the object returned by getFormaPgto.
		holder.txtValue.setText(obj.get(position).getFormaPgto().toString());
		
		// Because desconto is fixed for the adapter, with zero or a negative value the badge
		// visibility is never set and stays as the inflated layout defines it.
		if(desconto > 0){
            // Codes 0, 1, 2 and 11 show the badge with the discount, so desconto 10 puts "10" in
            // it. Every other code hides it, which also resets a recycled row that showed it
            // before.
            switch (obj.get(position).getCode()) {
                case 0:
                case 1:
                case 2:
                case 11:
                    holder.txtDesconto.setText(String.valueOf(desconto));
                    holder.lytDesconto.setVisibility(View.VISIBLE);
                    break;

                default:
                    holder.lytDesconto.setVisibility(View.GONE);
                    break;
            }
		}
		
		// Codes 0 and 14 share one icon, and each code from 1 to 13 has its own. Any other code
		// clears the icon so a recycled row does not show a stale one.
		if (obj.get(position).getCode() == 0 ||
				obj.get(position).getCode() == 14) {
			holder.ivIco.setImageResource(R.drawable.ic_dinheiro);
		}else if (obj.get(position).getCode() == 2) {
			holder.ivIco.setImageResource(R.drawable.ic_master);
        } else if (obj.get(position).getCode() == 1) {
            holder.ivIco.setImageResource(R.drawable.ic_visa);
        } else if (obj.get(position).getCode() == 3) {
            holder.ivIco.setImageResource(R.drawable.ic_voucher);
        } else if (obj.get(position).getCode() == 4) {
            holder.ivIco.setImageResource(R.drawable.ic_eticket);
        } else if (obj.get(position).getCode() == 5) {
            holder.ivIco.setImageResource(R.drawable.ic_wappa);
        } else if (obj.get(position).getCode() == 6) {
            holder.ivIco.setImageResource(R.drawable.ic_coopataxi_card);
        } else if (obj.get(position).getCode() == 7) {
            holder.ivIco.setImageResource(R.drawable.ic_americancard);
        } else if (obj.get(position).getCode() == 8) {
            holder.ivIco.setImageResource(R.drawable.ic_evoucher);
        } else if (obj.get(position).getCode() == 9) {
            holder.ivIco.setImageResource(R.drawable.ic_voucher_a);
        } else if (obj.get(position).getCode() == 10) {
            holder.ivIco.setImageResource(R.drawable.ic_cheque);
        } else if (obj.get(position).getCode() == 11) {
            holder.ivIco.setImageResource(R.drawable.ic_debito);
        } else if (obj.get(position).getCode() == 12) {
            holder.ivIco.setImageResource(R.drawable.ic_paypal);
        } else if (obj.get(position).getCode() == 13) {
            holder.ivIco.setImageResource(R.drawable.ic_elo);
        }else {
			holder.ivIco.setImageDrawable(null);
		}

		return convertView;
	}
}
