/*
 * Plays the bundled alert sound for every broadcast it receives and releases the player when
 * playback ends. Any failure is silently ignored.
 */
package br.com.telletec.taxion.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import br.com.telletec.taxion.R;

public class BdcAlert extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // No reference is kept to the player, so it is released here once playback
                    // completes.
                    player.release();
                }
            });
            mp.start();
        } catch (Exception e) {
        }
    }
}
