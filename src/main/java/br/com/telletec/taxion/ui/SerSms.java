/*
 * Runs as an IntentService started by SmsBroadcastReceiver. On its worker thread it rebroadcasts
 * the received "code" extra under BROADCAST_ACTION_SMS, limited to this app's package, and then
 * releases the wake lock the receiver took.
 */
package br.com.telletec.taxion.ui;

import android.app.IntentService;
import android.content.Intent;

import br.com.telletec.taxion.R;

public class SerSms extends IntentService {
    public final static String BROADCAST_ACTION_SMS = "br.com.telletec.taxion."+ AppSingleton.getContext().getString(R.string.code_business).toLowerCase()+".sms";
    private Intent intent;

    public SerSms() {
        super(SerSms.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single intent is reused for every request; each call overwrites its "code" extra.
        intent = new Intent(BROADCAST_ACTION_SMS);
        intent.setPackage(getPackageName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        validCode(intent.getExtras().getString("code"));
        // This must be called after the broadcast to release the wake lock that
        // startWakefulService acquired.
        SmsBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void validCode(String _code){
        intent.putExtra("code", _code);
        sendBroadcast(intent);
    }
}
