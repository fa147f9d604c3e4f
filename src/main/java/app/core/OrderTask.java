/*
 * Runs on the SmsSender handler. Before certification it shows a retry toast and ends the send as
 * failed; after certification it orders through the purchase instance with the stored text and the
 * shared listener.
 */
package app.core;

import android.widget.Toast;

import com.wanfeng.kjysblzs.Demo;

import mm.purchasesdk.Purchase;

final class OrderTask implements Runnable {

    final SmsSender owner;

    OrderTask(SmsSender smsSender) {
        owner = smsSender;
    }

    @Override
    public final void run() {
        if (!SmsSender.certified) {
            Toast.makeText(Demo.instance, "数字证书申请中请稍后重试", 1000).show();
            // Status 2 is the same failure value SentReceiver uses, and clearing sending lets the
            // next send start.
            SmsSender.sendStatus = 2;
            SmsSender.sending = false;
            return;
        }
        Purchase.getInstance().order(Demo.instance, SmsSender.smsText, SmsSender.listener);
    }
}
