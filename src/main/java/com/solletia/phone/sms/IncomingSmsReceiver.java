package com.solletia.phone.sms;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the SMS_DELIVER broadcast of the default SMS app and hands its pdus to
 * SmsReceiverService, holding a wake lock until the service is done.
 */
public class IncomingSmsReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClass(context, SmsReceiverService.class);
		service.setAction(SmsReceiverService.ACTION_SMS_RECEIVED);
		startWakefulService(context, service);
	}
}
