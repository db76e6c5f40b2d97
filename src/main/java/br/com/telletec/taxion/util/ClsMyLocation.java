/*
 * Reports whether the GPS provider is enabled in device settings; being enabled does not mean a
 * position fix is available.
 */
package br.com.telletec.taxion.util;

import android.content.Context;
import android.location.LocationManager;

public class ClsMyLocation {

	//*****************************************************************************
	// Verifica se o GPS do aparelho esta ligado
	public boolean isExistGPS(Context ctx){
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
