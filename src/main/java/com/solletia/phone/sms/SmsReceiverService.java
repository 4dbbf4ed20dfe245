package com.solletia.phone.sms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.solletia.phone.R;
import com.solletia.phone.utils.Utils;

import java.lang.ref.WeakReference;

public class SmsReceiverService extends IntentService {
	public static final String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";
	public static final String ACTION_SMS_DELIVER = "android.provider.Telephony.SMS_DELIVER";
	public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String TAG = SmsReceiverService.class.getName();
	
	private Context context;
	// Variable used to know if the service was just restarted
	private boolean serviceRestarted = false;
	private int mResultCode;
	
	private static final int TOAST_HANDLER_MESSAGE_SENT = 0;
	private static final int TOAST_HANDLER_MESSAGE_SEND_LATER = 1;
	private static final int TOAST_HANDLER_MESSAGE_FAILED = 2;
	private static final int TOAST_HANDLER_MESSAGE_CUSTOM = 3;

	private Handler mToastHandler = new ServiceHandler(this);
	
	public SmsReceiverService() {
		super(TAG);
	}
	
	
	@Override
	public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
	}
	
    @Override public
    int onStartCommand(Intent intent, int flags, int startId) {
		serviceRestarted = false;
		// Check if the service was restarted
	    if ((flags & START_FLAG_REDELIVERY) != 0) {
	    	serviceRestarted = true;
	    }
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		mResultCode = 0;
		if (intent != null && !serviceRestarted) {
			mResultCode = intent.getIntExtra("result", mResultCode);
			String action = intent.getAction();
			if (ACTION_SMS_RECEIVED.equals(action)) {
				handleSmsReceived(intent);
			} else if (MESSAGE_SENT_ACTION.equals(action)) {
				handleSmsSent(intent);
			}
		}
		  // Release the wake lock provided by the WakefulBroadcastReceiver.
		IncomingSmsReceiver.completeWakefulIntent(intent);
	}

	/** Takes care of handling the message, whether it is SMS/WAP/MMS
	 *for now only SMS implemented
	 * @param intent
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void handleSmsReceived(Intent intent) {
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;
		SmsMmsMessage message;

		if (bundle != null)	{

			if (Utils.hasKitKat()) {			
				msgs = getMessagesFromIntent(intent);
			} else { 
				msgs = SmsPopupUtils.getMessagesFromIntent(intent);
			}
			
			if (msgs != null)	{
				message = new SmsMmsMessage(context, msgs, System.currentTimeMillis());

				// Save a copy into the inbox
				SmsPopupUtils.addMessageToUri(context.getContentResolver(), Uri.parse("content://sms/inbox"), message.getAddress(), message.getMessageBody(), null, message.getTimestamp(), false, false, message.getThreadId() > 0 ? message.getThreadId() : -1);

				notifyMessageReceived(message);
			}
		}
	}

	/**
	 * Method used to retrieve a list of SmsMessage from the pdus of an SMS_RECEIVED intent
	 */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
		int pduCount = messages.length;
		SmsMessage[] msgs = new SmsMessage[pduCount];

		for (int i = 0; i < pduCount; i++) {
			byte[] pdu = (byte[]) messages[i];
			msgs[i] = SmsMessage.createFromPdu(pdu);
		}

		return msgs;
	}

	/** Show popup window with incoming message
	 *
	 */
	private void notifyMessageReceived(SmsMmsMessage smsMessage) {
		if ((smsMessage.isSms() && smsMessage.getMessageClass() == SmsMessage.MessageClass.CLASS_0) ||
				smsMessage.isSprintVisualVoicemail() ||
				// Skip empty messages from an unknown sender
				(context.getString(android.R.string.unknownName)).equals(smsMessage.getContactName()) &&
						"".equals(smsMessage.getMessageBody())) {
			return;
		}
		// First let's see if we are currently checking the messaging app, don't do anything if we are
		if (!SmsPopupUtils.inMessagingApp(context)) {
			// Next, let's see if we are currently on the homescreen
			if (SmsPopupUtils.inLauncherApp(context)) {
				// Go to the popup screen
				context.startActivity(smsMessage.getPopupIntent());
			}
		}

		// Show the notification with the number of unread messages
		ManageNotification.show(context, smsMessage, smsMessage == null ? 0 : smsMessage.getUnreadCount());
	}
	
	static class ServiceHandler extends Handler {
		private final WeakReference<SmsReceiverService> mService;
		
		ServiceHandler(SmsReceiverService service) {
			mService = new WeakReference<SmsReceiverService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			SmsReceiverService service = mService.get();
			if (msg != null && service != null) {
				switch (msg.what) {
					case TOAST_HANDLER_MESSAGE_CUSTOM:
						Toast.makeText(service, msg.obj.toString(), Toast.LENGTH_LONG).show();
						break;
					case TOAST_HANDLER_MESSAGE_SEND_LATER:
						Toast.makeText(service, service.getString(R.string.quickreply_failed_send_later), Toast.LENGTH_LONG).show();
						break;
					case TOAST_HANDLER_MESSAGE_FAILED:
						Toast.makeText(service, service.getString(R.string.quickreply_failed), Toast.LENGTH_LONG).show();
						break;
					case TOAST_HANDLER_MESSAGE_SENT:
						Toast.makeText(service, service.getString(R.string.quickreply_sent_toast), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	}

     
	/* Custom added function to show a custom message in toast */
	public void showToast(String message) {
		mToastHandler.sendMessage(Message.obtain(mToastHandler, TOAST_HANDLER_MESSAGE_CUSTOM, message));
	}
	
	/* Handle the result of a sent message */
	private void handleSmsSent(Intent intent) {
		Uri messageUri = intent.getData();
		if (mResultCode == Activity.RESULT_OK)	{
			// Message is sent, move it to the sent folder
			SmsPopupUtils.moveMessageToFolder(SmsReceiverService.this, messageUri, Telephony.Sms.MESSAGE_TYPE_SENT, mResultCode);
		} else {
			if (mResultCode == SmsManager.RESULT_ERROR_RADIO_OFF ||
				mResultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
				// Change status to queued and send later
				SmsPopupUtils.moveMessageToFolder(SmsReceiverService.this, messageUri, Telephony.Sms.MESSAGE_TYPE_QUEUED, mResultCode);
			} else {
				// Move to failed folder
				SmsPopupUtils.moveMessageToFolder(SmsReceiverService.this, messageUri, Telephony.Sms.MESSAGE_TYPE_FAILED, mResultCode);
			}
		}
		
		// See what to display to user
		if (mResultCode == Activity.RESULT_OK) {
			mToastHandler.sendEmptyMessage(TOAST_HANDLER_MESSAGE_SENT);
		} else {
			if (mResultCode != SmsManager.RESULT_ERROR_RADIO_OFF &&
				mResultCode != SmsManager.RESULT_ERROR_NO_SERVICE) {
				// Moved to failed folder
				mToastHandler.sendEmptyMessage(TOAST_HANDLER_MESSAGE_FAILED);
			}
		}
	}
	
}
