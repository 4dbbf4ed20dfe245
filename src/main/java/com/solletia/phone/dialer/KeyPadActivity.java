/*
 * Shows a dialing keypad that builds a number string from key presses, plays a DTMF tone for each
 * key and mirrors the string into a text view. Key clicks and the long press on zero go through
 * playTone and addNumber. Every edit ends in setNumber, so mNumber and the text view stay in step.
 * When the launching intent sets allowCall to false, the call and delete buttons are hidden and a
 * call-state listener closes the screen once the phone returns to idle. Otherwise a right swipe
 * over the content dials the shown number, and onDestroy unregisters the listener and releases the
 * shared tone generator.
 */
package com.solletia.phone.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.utils.CallViewTouchListener;

public class KeyPadActivity extends Activity {
	private AudioManager mAudioManager;
	/**
	 * The characters typed so far; it starts empty and is the only source the text view is filled
	 * from.
	 */
	private String mNumber="";
    private TextView mNumberTextView;
    /**
     * Defaults to true, so a launch with no extras at all behaves as a full dialer.
     */
    private boolean mAllowCall = true;
    private TelephonyManager mTelephony;
    private MyPhoneStateListener mPhoneStateListener;
    private ToneGenerator mToneGenerator;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_pad);
        if(getIntent()!=null && getIntent().getExtras()!=null){
        	// If extras exist but carry no "allowCall" key, getBoolean returns false and the
        	// keypad opens in its restricted mode.
        	mAllowCall = getIntent().getExtras().getBoolean("allowCall");	
        }
        
        mAudioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mNumberTextView=(TextView) findViewById(R.id.phone_number);
        final Button button = (Button)findViewById(R.id.zerro_button);
        button.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                playTone(ToneGenerator.TONE_DTMF_0);
                // Long press on zero enters "+" instead of "0"; returning true consumes the event
                // so the ordinary click handler does not also add a zero.
                addNumber("+");
                return true;
            }
        });
        // In restricted mode the keypad only sends tones, so dial and delete are hidden and the
        // screen watches call state to close itself when the call ends.
        if(!mAllowCall) {
            findViewById(R.id.phone_button).setVisibility(View.GONE);
            findViewById(R.id.del_button).setVisibility(View.GONE);
            mTelephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            mPhoneStateListener = new MyPhoneStateListener();
            // mTelephony stays null in full dialer mode, and onDestroy uses that to decide whether
            // there is a listener to remove.
            mTelephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        if (mAllowCall) {
            ViewGroup linearLayout = (ViewGroup) findViewById(android.R.id.content);
            CallViewTouchListener touchListener = new CallViewTouchListener(linearLayout, new CallViewTouchListener.OnSwipeCallback() {
                @Override
                public boolean canSwipeLeft() {
                    return false;
                }
                @Override
                public boolean canSwipeRight() {
                    return true;
                }
                @Override
                public void onSwipeLeft(ViewGroup view) {
                }
                @Override
                public void onSwipeRight(ViewGroup view) {
                    // Reads the text view rather than mNumber; both hold the same string because
                    // setNumber is the only writer. An empty number does nothing, so a swipe on a
                    // blank keypad places no call.
                    String number = mNumberTextView.getText().toString();
                    if(number.length() > 0){
                        Intent phoneCall = new Intent(Intent.ACTION_CALL);
                        // Encoding escapes characters such as "#" and "+" so they stay part of the
                        // tel: URI, e.g. "*123#" becomes "*123%23".
                        number = Uri.encode(number);
                        phoneCall.setData(Uri.parse("tel:" + number));
                        // ACTION_CALL places the call directly rather than opening a dialer for
                        // confirmation.
                        startActivity(phoneCall);

                    }
                }
            }, false, false);
            linearLayout.setOnTouchListener(touchListener);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        UILApplication.application(this).trackGaScreen("KeyPadScreen");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTelephony != null) {
            // LISTEN_NONE detaches the listener so it no longer receives call-state callbacks
            // after the activity is gone.
            mTelephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mToneGenerator != null) {
            mToneGenerator.release();
        }
    }
    
    /**
     * Key tags map to ToneGenerator DTMF tones: digits 0–9 to TONE_DTMF_0–9, "*" to TONE_DTMF_S
     * and "#" to TONE_DTMF_P. Any other tag neither plays a tone nor changes the number.
     */
    public void onNumberClick(View view){
        int tone;
        String tag = (String) view.getTag();
        // Digits and symbols have no case, so equalsIgnoreCase acts as plain equality here.
        if(tag.equalsIgnoreCase("0")){
            tone=ToneGenerator.TONE_DTMF_0;
        }else if(tag.equalsIgnoreCase("1")){
            tone=ToneGenerator.TONE_DTMF_1;
        }else if(tag.equalsIgnoreCase("2")){
            tone=ToneGenerator.TONE_DTMF_2;
        }else if(tag.equalsIgnoreCase("3")){
            tone=ToneGenerator.TONE_DTMF_3;
        }else if(tag.equalsIgnoreCase("4")){
            tone=ToneGenerator.TONE_DTMF_4;
        }else if(tag.equalsIgnoreCase("5")){
            tone=ToneGenerator.TONE_DTMF_5;
        }else if(tag.equalsIgnoreCase("6")){
            tone=ToneGenerator.TONE_DTMF_6;
        }else if(tag.equalsIgnoreCase("7")){
            tone=ToneGenerator.TONE_DTMF_7;
        }else if(tag.equalsIgnoreCase("8")){
            tone=ToneGenerator.TONE_DTMF_8;
        }else if(tag.equalsIgnoreCase("9")){
            tone=ToneGenerator.TONE_DTMF_9;
        }else if(tag.equalsIgnoreCase("*")){
            tone=ToneGenerator.TONE_DTMF_S;
        }else if(tag.equalsIgnoreCase("#")){
            tone=ToneGenerator.TONE_DTMF_P;
        }else{
            // unknown key tag
            return;
        }
        playTone(tone);
        addNumber(tag);
    }
    
    public void playTone(int tone){
        // Silent and vibrate ringer modes mute key tones only in full dialer mode; in restricted
        // mode the ringer mode is not checked and tones always play.
        if (mAllowCall) {
            switch (mAudioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_VIBRATE:
                    return;
            }
        }
        // Plays at full volume for 200 ms on the music stream. One generator serves every key and
        // is released when the screen is destroyed.
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        mToneGenerator.startTone(tone, 200);
    }
    
    public void onDelNumberClick(View view){
        // Removes the last character; on an empty number nothing changes, though the text view is
        // still refreshed.
        if(mNumber.length()==1){
            mNumber="";
        }else if(mNumber.length()>1){
            mNumber=mNumber.substring(0, mNumber.length()-1);
        }
        setNumber();
    }
    
    private void addNumber(String digits) {
        // The check runs before appending, so the length can reach 21: at length 20 one more key
        // is accepted, at 21 further keys are ignored.
        if(mNumber.length()<=20){
            mNumber=mNumber+digits;
            setNumber();
        }
    }
    
    private void setNumber(){
        mNumberTextView.setText(mNumber);
    }
    
    class MyPhoneStateListener extends PhoneStateListener {
        /**
         * Counts every call-state callback this listener has received, starting at zero.
         */
        int count = 0;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state){
                case TelephonyManager.CALL_STATE_IDLE:
                    // The first callback after listen() reports the current state. count > 0 makes
                    // idle close the screen on any later callback.
                    if(count > 0){finish();}
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off-hook and ringing leave the screen open; only the counter moves.
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
            }
            count++;
        }
    }
}
