package com.solletia.phone.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the MESSAGE_SENT PendingIntents: hands the message Uri and the send result to
 * SmsReceiverService.
 */
public class SentBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(SmsReceiverService.MESSAGE_SENT_ACTION, intent.getData(), context,
				SmsReceiverService.class);
		service.putExtra("result", getResultCode());
		context.startService(service);
	}
}
