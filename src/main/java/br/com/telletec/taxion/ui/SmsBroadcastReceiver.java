/*
 * Reads incoming SMS intents and keeps only the first message part. When a message contains all
 * the expected phrases, it cuts out an access code and hands it to SerSms through a wakeful
 * service start. The keyword check and the code extraction run on a new thread, so onReceive
 * returns as soon as the message has been parsed. Errors while reading the message are logged
 * rather than thrown.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = SmsBroadcastReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only the first PDU is used, so for a multi-part SMS only the text of the first part
            // is checked. A null result makes the next line throw, and the catch below logs it.
            SmsMessage objSMS = receberMensagem(intent);
            String telefone = objSMS.getDisplayOriginatingAddress();
            String mensagem = objSMS.getDisplayMessageBody();
            newSMS(context, mensagem, telefone);
        } catch (Exception ex) {
            Log.e(TAG, "onReceive: "+ex.getMessage());
        }
    }

    private void newSMS(Context context, String msg, String tel) {
        try {
            Thread thr = new Thread() {
                @Override
                public void run() {
                    // Upper-casing the text makes the match case-insensitive. All three phrases
                    // must be present, and the middle phrase is accepted with or without the
                    // accent.
                    if (msg.toUpperCase().contains("TAXION") && (msg.toUpperCase().contains("UTILIZE O CODIGO") || msg.toUpperCase().contains("UTILIZE O CÓDIGO")) && msg.toUpperCase().contains("LIBERAR SEU ACESSO")) {
                        // The code starts at character index 17 and runs to the first space after
                        // it. For example, if characters 17 to 22 are followed by a space, the
                        // code is those six characters.
                        String code = msg.substring(17);
                        code = code.substring(0, code.indexOf(" "));
                        Intent intent = new Intent();
                        intent.putExtra("code", code);
                        ComponentName comp = new ComponentName(App.getContext().getPackageName(), SerSms.class.getName());
                        // startWakefulService holds a wake lock until SerSms calls
                        // completeWakefulIntent.
                        startWakefulService(App.getContext(), (intent.setComponent(comp)));
                        setResultCode(Activity.RESULT_OK);
                    }
                }
            };
            thr.start();
        } catch (Exception ex) {
            Log.e(TAG, "newSMS: "+ex.getMessage());
        }
    }

    public SmsMessage receberMensagem(Intent intent) {
        // Returns null when the intent holds no PDUs; otherwise returns the first parsed message.
        SmsMessage[] mensagens = getMessagesFromIntent(intent);
        SmsMessage mensagem = null;
        if (mensagens != null)
            mensagem = mensagens[0];
        return mensagem;
    }

    private SmsMessage[] getMessagesFromIntent(Intent intent) {
        SmsMessage mensagens[] = null;
        final String RECEBER = "pdus";
        // The "pdus" extra holds one raw byte array per SMS part, and each array is parsed
        // separately below.
        Object pdus[] = (Object[]) intent.getSerializableExtra(RECEBER);
        byte pdusData[][] = new byte[pdus.length][];
        for (int i = 0; i < pdus.length; i++)
            pdusData[i] = (byte[]) pdus[i];
        byte pduData[][] = new byte[pdusData.length][];
        if (pduData != null) {
            int totalMensagens = pduData.length;
            if (totalMensagens != 0) {
                mensagens = new SmsMessage[totalMensagens];
                for (int i = 0; i < totalMensagens; i++) {
                    pduData[i] = pdusData[i];
                    mensagens[i] = SmsMessage.createFromPdu(pduData[i]);
                    Log.d(TAG, "getMessagesFromIntent: SMS Mensagem "+mensagens[0].getDisplayOriginatingAddress());
                }
            }
        }
        return mensagens;
    }




}
