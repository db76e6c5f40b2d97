/*
 * A receiver whose onReceive is empty, so it ignores every broadcast.
 */
package br.com.telletec.taxion.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BdcDispatch extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
