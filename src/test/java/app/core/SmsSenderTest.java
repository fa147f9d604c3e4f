/*
 * Places orders through SmsSender inside a running Demo activity; only an order answered as paid
 * sets status 0 and raises the sent count, while the others leave status 2.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wanfeng.kjysblzs.Demo;

import mm.purchasesdk.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {

    /** Orders as PurchaseManager.onConfirm does and waits until the answer ends the send. */
    private static void order(SmsSender sender) throws InterruptedException {
        sender.send("pay code");
        // Polls up to 500 times 10 ms, about 5 s, idling the main looper so answers posted to the
        // main thread are delivered.
        for (int i = 0; i < 500 && SmsSender.isSending(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(SmsSender.isSending());
    }

    @Test
    public void ordersAreUnpaidUnlessTheTestPays() throws InterruptedException {
        // Gives every data source 600000 ms media info, so the activity's audio can start under
        // Robolectric's media player shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Robolectric.buildActivity(Demo.class).setup();
        SmsSender sender = new SmsSender();

        order(sender);
        assertEquals(2, SmsSender.getSendStatus());
        assertEquals(0, SmsSender.getSentCount());

        Purchase.answerPaidForTest(true);
        try {
            order(sender);
        } finally {
            // Reset in finally so the paid answer cannot leak into the third order or into other
            // tests.
            Purchase.answerPaidForTest(false);
        }
        assertEquals(0, SmsSender.getSendStatus());
        assertEquals(1, SmsSender.getSentCount());

        order(sender);
        assertEquals(2, SmsSender.getSendStatus());
        assertEquals(1, SmsSender.getSentCount());
    }
}
