/*
 * Receiver that SmsSender registers for delivery reports; its onReceive ignores them, so delivery
 * changes no state.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeliveredReceiver extends BroadcastReceiver {

    final SmsSender owner;

    DeliveredReceiver(SmsSender smsSender) {
        owner = smsSender;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

    }
}
