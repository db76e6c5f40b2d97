/*
 * Flattens a geocoder address_components array into one object. Each key is a component's first
 * type other than "political", and each value holds that component's long and short names.
 */
package br.com.telletec.taxion.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClsGeocodeParser
{
	//******************************************************************************
	public static JSONObject parse(JSONArray addressComponents) throws JSONException
	{
		JSONObject geocode = new JSONObject();
		for (int i = 0; i < addressComponents.length(); i++)
		{
			JSONObject comp = addressComponents.getJSONObject(i);
			// If all of a component's types are "political", the key stays "". A later component
			// with the same key overwrites an earlier one; types ["political","locality"] give key
			// "locality".
			String key = "";
			for (int j = 0; j < comp.getJSONArray("types").length(); j++)
			{
				if (!comp.getJSONArray("types").getString(j).toUpperCase().equals("POLITICAL"))
				{
					key = comp.getJSONArray("types").getString(j);
					break;
				}
			}

			JSONObject value = new JSONObject();
			value.put("long", comp.getString("long_name"));
			value.put("short", comp.getString("short_name"));

			geocode.put(key, value);
		}
		return geocode;
	}
}
