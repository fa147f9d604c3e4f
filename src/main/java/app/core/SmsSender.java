/*
 * Runs a purchase request and holds the counters and flags that the other classes in this package
 * read and write. send accepts a request only while sending is false; it stores the text, sets
 * taskState to 5 and starts a thread whose run posts an OrderTask to the handler. OrderTask or
 * SentReceiver later clear sending and set sendStatus. sentCount lives in memory and is persisted
 * separately, as one int, by saveCount and loadCount. All of this state is static, so every
 * instance shares it.
 */
package app.core;

import android.api.b.a_2;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.SmsManager;

import com.ngsteam_pay.IAPListener;
import com.wanfeng.kjysblzs.Demo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import mm.purchasesdk.Purchase;

public final class SmsSender implements Runnable {

    private static int taskState;
    /**
     * 0 after SentReceiver sees a successful send and 2 after a failure; the static block starts
     * it at 2.
     */
    static int sendStatus;
    static int sentCount;
    private static final String[][] numbers;
    private static String destination;
    private static Handler handler;
    static IAPListener listener;
    static String smsText;
    /**
     * Only setCertified turns this on, and until then OrderTask refuses to order.
     */
    static boolean certified;
    /**
     * Guards against overlapping sends. send sets it, and SentReceiver, OrderTask (before
     * certification) or resetSending clear it.
     */
    static boolean sending;
    String sentAction;
    String deliveredAction;
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;

    public static int getSentCount() {
        return sentCount;
    }

    public static void deductCount(int amount) {
        sentCount -= amount;
    }

    /**
     * Serialises count as a four-byte big-endian int, the same form loadCount reads back.
     * Exceptions from serialising or storing are swallowed.
     */
    public static void saveCount(int count) {
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(count);
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
        }
        try {
            a_2 recordStore = a_2.a("Bank");
            if (recordStore.a() > 0) {
                recordStore.a(1, data, data.length);
            } else {
                recordStore.a(data, data.length);
            }
            recordStore.c();
        } catch (Exception e) {
        }
    }

    public static boolean isSending() {
        return sending;
    }

    public static int getSendStatus() {
        return sendStatus;
    }

    public static void setSentCount(int count) {
        sentCount = count;
    }

    /**
     * Falls back to 0 when the branch on recordStore.a() finds nothing or when anything throws,
     * and sentCount is overwritten in every case.
     */
    public static void loadCount() {
        int count = 0;
        try {
            a_2 recordStore = a_2.a("Bank");
            if (recordStore.a() > 0) {
                byte[] data = recordStore.b();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                count = dis.readInt();
                bais.close();
                dis.close();
            }
            recordStore.c();
        } catch (Exception e) {
        }
        sentCount = count;
    }

    public static void setSendStatus(int status) {
        sendStatus = status;
    }

    /**
     * Registers the app info and the shared listener with the same purchase instance that
     * OrderTask later orders through.
     */
    public static void initPurchase() {
        Purchase purchase = Purchase.getInstance();
        purchase.setAppInfo("YOUR_APP_ID", "YOUR_APP_KEY");
        purchase.init(Demo.instance, listener);
    }

    public static void clearCallbacks() {
    }

    public static void clearHandlers() {
    }

    public static int getCount() {
        return sentCount;
    }

    public static void resetSending() {
        sending = false;
    }

    public static void setCertified() {
        certified = true;
    }

    public final void send(String text) {
        // A call made while a send is in flight is ignored, not queued.
        if (!sending) {
            sending = true;
            smsText = text;
            taskState = 5;
            new Thread(this).start();
        }
    }

    @Override
    public final void run() {
        // send sets taskState to 5 before starting this thread, so on that path an OrderTask is
        // posted; the other cases apply only to other values.
        switch (taskState) {
            case 1:
                handler.post(new IdleTask(this));
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                break;
            case 5:
                handler.post(new OrderTask(this));
                break;
            default:
                // The receivers are registered each time this branch runs, and they report the
                // outcome through the static fields.
                Demo.instance.registerReceiver(sentReceiver, new IntentFilter(sentAction));
                Demo.instance.registerReceiver(deliveredReceiver, new IntentFilter(deliveredAction));
                PendingIntent sentIntent = PendingIntent.getBroadcast(Demo.instance, 0, new Intent(sentAction), 0);
                PendingIntent deliveredIntent = PendingIntent.getBroadcast(Demo.instance, 0, new Intent(sentAction), 0);
                SmsManager smsManager = SmsManager.getDefault();
                // Text longer than one message is split, and each part is sent separately with the
                // same pending intents.
                ArrayList<String> messages = smsManager.divideMessage(smsText);
                for (String msg : messages) {
                    smsManager.sendTextMessage(destination, null,
                            msg, sentIntent, deliveredIntent);
                }
                break;
        }
    }

    static {
        numbers = new String[][]{{"134", "135", "136", "137",
                "138", "139", "147", "150", "151", "152",
                "157", "158", "159", "182", "183", "187",
                "188"}, {"130", "131", "132", "145", "155",
                "156", "185", "186"}, {"133", "153", "180",
                "181", "189"}};
        // new Handler() binds to the Looper of the thread that loads this class. That thread must
        // therefore have a Looper, and posted tasks run on it.
        handler = new Handler();
        sendStatus = 2;
        sending = false;
        sentCount = 0;
        listener = new IAPListener();
        certified = false;
    }

    /**
     * Each instance owns its own receivers and action strings, unlike the static send state.
     */
    public SmsSender() {
        sentAction = "SENT_SMS_ACTION";
        deliveredAction = "DELIVERED_SMS_ACTION";
        sentReceiver = new SentReceiver(this);
        deliveredReceiver = new DeliveredReceiver(this);
    }
}
