// A stand-in for mm.purchasesdk.Purchase, the carrier billing SDK that SmsSender and OrderTask pay
// through (not in the repo, served by no registry). It bills nothing: init certifies, and every
// order is answered as not paid (status 2), so the game takes its own unpaid path. Only a test's
// own call to answerPaidForTest makes it answer paid.
package mm.purchasesdk;

import android.content.Context;

import com.ngsteam_pay.IAPListener;

public class Purchase {
	private static final Purchase instance = new Purchase();
	private static boolean paid;

	public static Purchase getInstance() {
		return instance;
	}

	/** For tests only; no code of the program calls it. */
	public static void answerPaidForTest(boolean answerPaid) {
		paid = answerPaid;
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void init(Context context, IAPListener listener) {
		listener.onInitFinish();
	}

	/** Answers with SmsSender's status codes: 0 paid, 2 not paid. */
	public void order(Context context, String payCode, IAPListener listener) {
		// The pay code is ignored, so every item gets this same answer, whereas the real SDK bills
		// the item the code names.
		listener.onBillingFinish(paid ? 0 : 2);
	}
}
