/*
 * Handles the sent result for messages from SmsSender. Result code -1 (Activity.RESULT_OK) adds
 * one to sentCount and sets sendStatus to 0, and any other code sets it to 2. Either way, sending
 * is cleared so a new send can start.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SentReceiver extends BroadcastReceiver {

    final SmsSender owner;

    SentReceiver(SmsSender smsSender) {
        owner = smsSender;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (getResultCode()) {
            case -1:
                SmsSender.sentCount = SmsSender.sentCount + 1;
                SmsSender.sendStatus = 0;
                break;
            default:
                SmsSender.sendStatus = 2;
                break;
        }
        SmsSender.sending = false;
    }
}
