/*
 * Robolectric tests of the call overlays, the in-call screen and the keypad. Calls are driven by
 * phone-state broadcasts and by setting the shadow TelephonyManager's call state. Time moves by
 * advancing the main looper clock with after(). Results are read from window-manager views,
 * started activities, sent broadcasts, sent SMS and shared preferences. ring() expects an overlay
 * one second after a ringing broadcast, and assertCallScreenFor() checks the call screen intent
 * and callTime.
 */
package com.solletia.phone.dialer;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.TestUtil;
import com.solletia.phone.stubs.PhoneStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
	/**
	 * setUp saves ANNA as contact Anna; OTHER has no contact, so screens show it as a raw number.
	 */
	static final String ANNA = "+79161234567", OTHER = "+15550001111";
	Application app = RuntimeEnvironment.getApplication();
	ShadowLooper looper = shadowOf(Looper.getMainLooper());
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Captured when the test object is built, before any call, so a callTime written later must be
	 * at least this.
	 */
	long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		PhoneStandIn.install();
		PhoneStandIn.addContact("Anna", null, ANNA);
	}

	void after(long ms) {
		// Advances the looper clock by ms and runs each task that falls due, which lets tests
		// cross one-second delays to the millisecond.
		looper.idleFor(Duration.ofMillis(ms));
	}

	List<View> overlays() {
		// Views currently added through the WindowManager, which are the overlays on screen.
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	View ring(String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		looper.idle();
		// Right after the broadcast no overlay is up yet; it appears only once a second has
		// passed.
		assertEquals(0, overlays().size());
		after(1000);
		assertEquals(1, overlays().size());
		return overlays().get(0);
	}

	void callEnds() {
		// Off-hook then idle: an answered call that has ended.
		shadowOf(phone).setCallState(CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(CALL_STATE_IDLE);
	}

	Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	void assertHeadsetHook(Intent key) {
		assertEquals(Intent.ACTION_MEDIA_BUTTON, key.getAction());
		// Checks for a media-button broadcast whose key event is KEYCODE_HEADSETHOOK.
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
	}

	void assertCallScreenFor(String number) {
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("com.solletia.CALL", call.getAction());
		assertEquals(number, call.getStringExtra("INCOMING_NUM"));
		// callTime must be rewritten at or after the test start; tests that set it to 1 first make
		// a stale value fail here.
		assertTrue(prefs.getLong("callTime", 0) >= now);
	}

	Cursor queued() {
		// Reads the queued box of the SMS provider, where a declined caller's reply is expected to
		// be stored.
		return app.getContentResolver().query(Uri.parse("content://sms/queued"), new String[] { "address", "body" }, null, null, null);
	}

	@Test
	public void incomingCallOverlayShowsCallerAndSwipeRightAnswers() {
		prefs.edit().putLong("callTime", 1).commit();
		View overlay = ring(ANNA);
		assertEquals("Anna", text(overlay, android.R.id.text1));

		// A rightward swipe, x from 100 to 350, answers: it sends the headset hook and opens the
		// call screen.
		TestUtil.swipe(overlay, 100, 100, 350, 100);
		assertHeadsetHook(lastBroadcast());
		assertCallScreenFor(ANNA);
		after(1000);
		assertEquals(0, overlays().size());
	}

	@Test
	public void incomingSwipeUpDeclinesAndTextsTheCaller() {
		View overlay = ring(OTHER);
		assertEquals(OTHER, text(overlay, android.R.id.text1));

		// An upward swipe: y falls by 200 while x moves only 10.
		TestUtil.swipe(overlay, 100, 300, 110, 100);
		looper.idle();
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(OTHER, sms.getDestinationAddress());
		// The reply may be split into parts, which joined must equal sms_text.
		assertEquals(app.getString(R.string.sms_text), String.join("", sms.getParts()));
		try (Cursor c = queued()) {
			assertTrue(c.moveToFirst());
			assertEquals(OTHER, c.getString(0));
			assertEquals(app.getString(R.string.sms_text), c.getString(1));
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		after(1000);
		assertEquals(0, overlays().size());
	}

	@Test
	public void incomingOverlayGoesWhenTheCallEndsOrOnLeftSwipe() {
		ring(OTHER);
		callEnds();
		// The overlay outlives the call end by exactly one second: still up at 999 ms, gone at
		// 1000.
		after(999);
		assertEquals(1, overlays().size());
		after(1);
		assertEquals(0, overlays().size());

		// A leftward swipe dismisses the overlay without queuing a reply or opening the call
		// screen.
		TestUtil.swipe(ring(OTHER), 350, 100, 100, 100);
		after(1000);
		assertEquals(0, overlays().size());
		assertEquals(0, queued().getCount());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void incomingOverlayGoesAfterAMissedCall() {
		// Ringing then idle, with no off-hook state in between, is a missed call.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, OTHER);
		ring(OTHER);
		shadowOf(phone).setCallState(CALL_STATE_IDLE);
		after(1000);
		assertEquals(0, overlays().size());
	}

	@Test
	public void outgoingCallOpensCallScreenOnceOffHookAndOverlayHangsUp() {
		prefs.edit().putLong("callTime", 1).commit();
		Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, ANNA);
		app.sendBroadcast(dial);
		looper.idle();
		OutgoingCall receiver = (OutgoingCall) shadowOf(app).getReceiversForIntent(dial).get(0);
		// Calls showView on the registered OutgoingCall receiver directly to put its overlay up.
		receiver.showView(app, ANNA);
		View overlay = overlays().get(0);
		assertEquals("Anna", text(overlay, android.R.id.text1));
		TestUtil.swipe(overlay, 350, 100, 100, 100);
		// A leftward swipe on the outgoing overlay removes it at once, without waiting.
		assertEquals(0, overlays().size());

		shadowOf(phone).setCallState(CALL_STATE_OFFHOOK);
		// The call screen opens exactly 1000 ms after the line goes off-hook.
		after(999);
		assertNull(shadowOf(app).getNextStartedActivity());
		after(1);
		assertCallScreenFor(ANNA);
		// A repeated off-hook state does not open it a second time.
		shadowOf(phone).setCallState(CALL_STATE_OFFHOOK);
		after(1000);
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(phone).setCallState(CALL_STATE_IDLE);
		// Once idle, the phone-state listener is unregistered.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
	}

	ActivityController<CallActivity> openCallScreen(String number) {
		return Robolectric.buildActivity(CallActivity.class, new Intent("com.solletia.CALL").putExtra("INCOMING_NUM", number)).setup();
	}

	CallActivity callScreen(String number) {
		return openCallScreen(number).get();
	}

	@Test
	public void callScreenShowsCallerRunningTimerAndVolume() {
		shadowOf(audio).setStreamMaxVolume(5);
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		CallActivity a = callScreen(ANNA);
		assertEquals("Anna", text(content(a), android.R.id.text1));
		// Stream volume 3 of maximum 5 shows as 60 on the bar, and opening the screen leaves the
		// stream at 3.
		assertEquals(60, ((SeekBar) a.findViewById(R.id.volume_bar)).getProgress());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals("00:00", text(content(a), R.id.time));

		// 125500 ms ago is 125 whole seconds, shown as 2:05 within 300 ms; unlike the first 00:00,
		// the minutes carry no leading zero.
		prefs.edit().putLong("callTime", System.currentTimeMillis() - 125500).commit();
		after(300);
		assertEquals("2:05", text(content(a), R.id.time));
		// 3725500 ms is 1 h 2 min 5.5 s, shown as 1:02:05.
		prefs.edit().putLong("callTime", System.currentTimeMillis() - 3725500).commit();
		after(300);
		assertEquals("1:02:05", text(content(a), R.id.time));
		shadowOf(audio).setStreamMaxVolume(7);
		// A second screen with maximum 7 shows OTHER's raw number and still leaves the stream at
		// 3.
		assertEquals(OTHER, text(content(callScreen(OTHER)), android.R.id.text1));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	int icon(Activity a, int id) {
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void volumeKeyMutesAndRestoresSavedOrFullVolume() {
		shadowOf(audio).setStreamMaxVolume(5);
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		CallActivity a = callScreen(ANNA);
		View key = a.findViewById(R.id.volume_button);
		assertEquals(R.drawable.ic_volume_on, icon(a, R.id.volume_button));
		key.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(R.drawable.ic_volume_off, icon(a, R.id.volume_button));
		// Muting sets the stream to 0, switches the icon and saves the bar's percentage, 60.
		assertEquals(60, prefs.getInt("volume", 0));
		key.performClick();
		// Unmuting turns 60 percent of maximum 5 back into 3.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(R.drawable.ic_volume_on, icon(a, R.id.volume_button));

		prefs.edit().remove("volume").commit();
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
		key.performClick();
		// With no saved level and the stream at 0, the key restores the maximum, 5.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void micKeySendsHeadsetHookAndFollowsMicMute() {
		CallActivity a = callScreen(ANNA);
		assertEquals(R.drawable.ic_mic_on, icon(a, R.id.mic_button));
		a.findViewById(R.id.mic_button).performClick();
		assertHeadsetHook(lastBroadcast());
		audio.setMicrophoneMute(true);
		// The mic icon follows the mute state within 500 ms: unchanged at 499, off at 500.
		after(499);
		assertEquals(R.drawable.ic_mic_on, icon(a, R.id.mic_button));
		after(1);
		assertEquals(R.drawable.ic_mic_off, icon(a, R.id.mic_button));
	}

	@Test
	public void callScreenClosesOnLeftSwipeOrWhenTheCallEnds() {
		CallActivity a = callScreen(ANNA);
		TestUtil.swipe(a.findViewById(R.id.center_content), 350, 100, 100, 100);
		// A leftward swipe on the centre content finishes the screen.
		assertTrue(a.isFinishing());

		CallActivity b = callScreen(ANNA);
		shadowOf(phone).setCallState(CALL_STATE_OFFHOOK);
		// Off-hook alone keeps the screen open; idle afterwards finishes it.
		assertFalse(b.isFinishing());
		shadowOf(phone).setCallState(CALL_STATE_IDLE);
		assertTrue(b.isFinishing());

		// The screen also finishes when the call was already off-hook before it opened.
		shadowOf(phone).setCallState(CALL_STATE_OFFHOOK);
		CallActivity c = callScreen(ANNA);
		shadowOf(phone).setCallState(CALL_STATE_IDLE);
		assertTrue(c.isFinishing());

		// A destroyed screen is not finished by a later call end.
		CallActivity d = openCallScreen(ANNA).pause().stop().destroy().get();
		callEnds();
		assertFalse(d.isFinishing());
	}

	KeyPadActivity keypad(Intent intent) {
		KeyPadActivity k = Robolectric.buildActivity(KeyPadActivity.class, intent).setup().get();
		looper.idle();
		return k;
	}

	void press(Activity k, String... tags) {
		ViewGroup root = k.findViewById(android.R.id.content);
		// Keys are found by tag, each tag being the character the test expects that key to type.
		for (String tag : tags)
			root.findViewWithTag(tag).performClick();
	}

	View content(Activity k) {
		return k.findViewById(android.R.id.content);
	}

	@Test
	public void keypadTypesTheNumberAndSwipeRightCallsIt() {
		KeyPadActivity k = keypad(new Intent(Intent.ACTION_DIAL));
		// A rightward swipe with nothing typed starts no call.
		TestUtil.swipe(content(k), 20, 30, 300, 30);
		assertNull(shadowOf(k).getNextStartedActivity());

		// A long press on zero types +, and the del key then removes the trailing 9.
		k.findViewById(R.id.zerro_button).performLongClick();
		press(k, "1", "2", "*", "#", "9");
		k.findViewById(R.id.del_button).performClick();
		assertEquals("+12*#", text(content(k), R.id.phone_number));
		TestUtil.swipe(content(k), 20, 30, 300, 30);
		Intent call = shadowOf(k).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The tel URI holds the number passed through Uri.encode.
		assertEquals("tel:" + Uri.encode("+12*#"), call.getDataString());

		press(k, "0", "3", "4", "5", "6", "7", "8", "9", "0", "1", "2", "3", "4", "5", "6", "7", "8");
		// Of the 17 further keys only 16 land, leaving 21 characters; the final 8 is dropped.
		assertEquals("+12*#0345678901234567", text(content(k), R.id.phone_number));
	}

	@Test
	public void keypadDuringCallOnlySendsTonesAndClosesWhenTheCallEnds() {
		ShadowToneGenerator.reset();
		// With a silent ringer and an off-hook call, the keypad opened with allowCall false hides
		// the call and delete keys.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		shadowOf(phone).setCallState(CALL_STATE_OFFHOOK);
		KeyPadActivity k = keypad(new Intent().putExtra("allowCall", false));
		assertEquals(View.GONE, k.findViewById(R.id.phone_button).getVisibility());
		assertEquals(View.GONE, k.findViewById(R.id.del_button).getVisibility());
		press(k, "5", "#");
		// Two presses play two tones even with the ringer silent.
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(11, ShadowToneGenerator.getPlayedTones().get(1).type());
		TestUtil.swipe(content(k), 20, 30, 300, 30);
		// With calls disallowed, a rightward swipe starts nothing.
		assertNull(shadowOf(k).getNextStartedActivity());

		shadowOf(phone).setCallState(CALL_STATE_IDLE);
		assertTrue(k.isFinishing());
	}
}
