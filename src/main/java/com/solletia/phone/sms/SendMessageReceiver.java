/*
 * Sends an SMS requested by broadcast. The body is split into SMS-sized parts, a copy is stored in
 * the queued box, and the parts are sent with one sent-status PendingIntent per part. Those
 * intents carry the stored message's Uri, so the sent result can be tied back to that row.
 */
package com.solletia.phone.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;

public class SendMessageReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		sendMessage(context, bundle.getString("message"), bundle.getString("number"));
	}
	
	/**
	 * Send message and add it to the queued box
	 *
	 */
	public boolean sendMessage(Context context, String messageBody, String destination) {
    	// A null or empty body is rejected before anything is stored or sent.
    	if (TextUtils.isEmpty(messageBody)) {
    		return false;
    	}
    	
    	SmsManager smsManager = SmsManager.getDefault();
    	ArrayList<String> messages = smsManager.divideMessage(messageBody);
    	int count = messages.size();
    	if (count != 0) {
    		ContentResolver resolver = context.getContentResolver();
    		// Insert into queued box
    		Uri messageUri = SmsPopupUtils.addMessageToUri(resolver, Uri.parse("content://sms/queued"), destination, messageBody, null, System.currentTimeMillis(), true, false, -1L);

    		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(count);
    		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(count);
    		// Each part's sent intent carries the queued row's Uri as its data, targeted at
    		// SentBroadcastReceiver.
    		for (int i = 0; i < count; i++) {
    			// Make pending intent to track message sent status
    			sentIntents.add(PendingIntent.getBroadcast(context, 0, new Intent(SmsReceiverService.MESSAGE_SENT_ACTION, messageUri).setClass(context, SentBroadcastReceiver.class), 0));
    		}

    		smsManager.sendMultipartTextMessage(destination, null, messages, sentIntents, deliveryIntents);
    		// true only means the parts were handed to SmsManager; the outcome arrives later
    		// through the sent intents.
    		return true;
    	}
    	return false;
    }

}
