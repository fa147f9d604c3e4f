// A stand-in for com.ngsteam_pay.IAPListener, the billing callback that SmsSender hands to the
// carrier SDK (not in the repo). It passes the SDK's answers on to SmsSender through its public
// setters: init certifies; an order's result sets the send status, counts a paid one, and ends
// the send.
package com.ngsteam_pay;

import app.core.SmsSender;

public class IAPListener {

	public void onInitFinish() {
		SmsSender.setCertified();
	}

	public void onBillingFinish(int code) {
		if (code == 0) {
			SmsSender.setSentCount(SmsSender.getSentCount() + 1);
		}
		SmsSender.setSendStatus(code);
		SmsSender.resetSending();
	}
}
