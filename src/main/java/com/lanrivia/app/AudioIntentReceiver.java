/*
 * Receives broadcasts and does nothing with them; onReceive returns at once for every intent.
 */
package com.lanrivia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // received broadcasts are ignored
    }
}
