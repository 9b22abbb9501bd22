/*
 * A broadcast receiver that accepts any delivered intent and does nothing with it.
 */
package com.mivorio.dev850235.app1031699;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
