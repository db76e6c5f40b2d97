/*
 * Feeds Google Places autocomplete predictions to a dropdown text field. The filter sends each
 * typed text, limited by the given bounds and AutocompleteFilter, through the shared
 * GoogleApiClient and blocks its worker thread until the answer arrives. publishResults then
 * replaces the list the adapter shows and notifies the view. Each entry is a PlaceAutocomplete:
 * its toString supplies the dropdown text, and its placeId stays available for looking up the
 * chosen place.
 */
package br.com.telletec.taxion.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<PlacesAutoCompleteAdapter.PlaceAutocomplete> implements Filterable {
	private final String TAG = "PlacesAutoComplete";
	/**
	 * Replaced as a whole on each publish and never edited in place. It starts empty, so getCount
	 * is 0 before the first query.
	 */
	private ArrayList<PlaceAutocomplete> obj = new ArrayList<PlaceAutocomplete>();
	private GoogleApiClient googleApiClient;
	private LatLngBounds bounds;
	private AutocompleteFilter placeFilter;

	public PlacesAutoCompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter placeFilter){
		super(context, android.R.layout.simple_dropdown_item_1line);

		this.googleApiClient = googleApiClient;
		this.bounds = bounds;
		this.placeFilter = placeFilter;
	}

	/**
	 * Overridden so that counts and items come from obj rather than ArrayAdapter's own list, which
	 * this constructor leaves empty.
	 */
	public int getCount() {
		return obj.size();
	}

	public PlaceAutocomplete getItem(int position) {
		return obj.get(position);
	}

	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint or a failed query leaves count at 0. publishResults treats
				// that the same as finding no matches.
				if (constraint != null) {
					ArrayList<PlaceAutocomplete> lst = getPredictions(constraint.toString());
					if (lst != null) {
						results.values = lst;
						results.count = lst.size();
					}
				}
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A count of zero covers no matches, a failed query and a null constraint alike.
				// All of them reset obj to a new empty list and invalidate the view.
				if (results != null && results.count > 0) {
					obj = (ArrayList<PlaceAutocomplete>) results.values;
					notifyDataSetChanged();
				} else {
					obj = new ArrayList<PlaceAutocomplete>();
					notifyDataSetInvalidated();
				}
			}
		};
	}

	// Runs on the filter's worker thread, so it waits for the answer
	private ArrayList<PlaceAutocomplete> getPredictions(String text) {
		PendingResult<AutocompletePredictionBuffer> result = Places.GeoDataApi
				.getAutocompletePredictions(googleApiClient, text, bounds, placeFilter);
		// Waits at most 60 seconds. A timeout comes back as a buffer whose status is not success
		// and is handled by the check below.
		AutocompletePredictionBuffer buffer = result.await(60, TimeUnit.SECONDS);

		Status status = buffer.getStatus();
		if (!status.isSuccess()) {
			Log.e(TAG, "getPredictions: " + text + "|" + status);
			// Released on the failure path here and again after copying below, so the buffer is
			// freed on both exits.
			buffer.release();
			return null;
		}

		ArrayList<PlaceAutocomplete> lst = new ArrayList<PlaceAutocomplete>(buffer.getCount());
		Iterator<AutocompletePrediction> it = buffer.iterator();
		while (it.hasNext()) {
			AutocompletePrediction prediction = it.next();
			// getFullText(null) gives the text without style spans. The id and text are copied
			// into a PlaceAutocomplete before release invalidates the predictions.
			lst.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
		}
		buffer.release();

		return lst;
	}

	/**
	 * Local sugerido pelo Google: o id para buscar os detalhes e o texto mostrado na lista.
	 */
	public static class PlaceAutocomplete {
		public CharSequence placeId;
		public CharSequence description;

		PlaceAutocomplete(CharSequence placeId, CharSequence description) {
			this.placeId = placeId;
			this.description = description;
		}

		@Override
		public String toString() {
			return description.toString();
		}
	}
}
