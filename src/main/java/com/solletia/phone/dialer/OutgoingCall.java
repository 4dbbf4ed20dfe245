/*
 * Reacts to outgoing-call broadcasts that carry extras by registering a call-state listener for
 * the dialed number. When the call goes off-hook, that listener resets the call timer, removes any
 * overlay and opens the app's call screen one second later. showView builds a full-screen overlay
 * with the contact's name and photo, looked up through the contacts provider and loaded by an
 * ImageLoader. Swiping the overlay left ends the call through reflection and removes it. The
 * window manager and overlay views live in fields shared by showView, destroyView and the
 * listener, so removal must happen on the same receiver instance that added the view.
 */
package com.solletia.phone.dialer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.utils.CallViewTouchListener;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;

public class OutgoingCall extends BroadcastReceiver {

    /**
     * Set in onReceive and used later by the listener to unregister itself.
     */
    private TelephonyManager mTelephony;
    private TextView mTextView;
    private ImageLoader mImageLoader;
    private WindowManager mWindowManager;
    /**
     * Root of the overlay; non-null from showView until destroyView, which checks it so a second
     * call removes nothing.
     */
    private ViewGroup mLinearLayout;
    private ImageView mImageView;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Passed unchanged to the listener, which forwards it to the call screen as
            // INCOMING_NUM.
            String number = extras.getString(Intent.EXTRA_PHONE_NUMBER);
            mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A new listener is created per broadcast, each holding its own context, number and
            // counters.
            mTelephony.listen(new MyPhoneStateListener(context, number), PhoneStateListener.LISTEN_CALL_STATE);
            // showView and destroyView both use this, so it must be set before either runs.
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    class MyPhoneStateListener extends PhoneStateListener {

        private final Context mContext;
        private final String mNumber;

        public MyPhoneStateListener(Context context,String phone){
            mContext=context;
            mNumber=phone;
        }

        /**
         * Number of callbacks received so far; count > 1 in idle means at least two earlier
         * callbacks.
         */
        private int count = 0;
        /**
         * Makes the off-hook work run once per listener even if off-hook is reported again.
         */
        private boolean send = false;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle ends the overlay only after at least two earlier state callbacks. This
                    // skips the idle state that can be reported right after registering. The
                    // call is then over, so the listener stops listening.
                    if(count > 1) {
                        destroyView();
                        mTelephony.listen(this, PhoneStateListener.LISTEN_NONE);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if(!send) {
                        send = true;
                        // The timer is reset when the call goes off-hook, one second before the
                        // call screen is started.
                        CallActivity.resetCallTime(mContext);
                        // A Handler created here posts to the current thread's looper, so the
                        // delayed start runs on the thread that delivered this callback.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent phoneCall = new Intent("com.solletia.CALL");
                                phoneCall.putExtra("INCOMING_NUM", mNumber);
                                // NEW_TASK is needed because the activity is started from a
                                // non-activity context.
                                phoneCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(phoneCall);
                            }
                        }, 1000);

                        // Runs immediately, not after the delay, so the overlay is removed before
                        // the call screen opens.
                        destroyView();
                    }
                    break;
            }
            count++;
        }
    }

    public void destroyView() {
        if (mLinearLayout != null) {
            mWindowManager.removeView(mLinearLayout);
            mLinearLayout = null;
            mTextView = null;
            mImageView = null;
        }
    }

    @SuppressLint("InflateParams")
    public void showView(final Context context,String phone){
        // Configuration for the alert
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSPARENT);

        // Repeats the sizes given in the constructor and switches the format from transparent to
        // translucent.
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP;
        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the window manager becomes its parent on addView.
        mLinearLayout = (ViewGroup) inflater.inflate(R.layout.outgoing_call, null,false);
        mTextView = (TextView)mLinearLayout.findViewById(android.R.id.text1);
        mImageView = (ImageView)mLinearLayout.findViewById(android.R.id.icon);

        CallViewTouchListener touchListener = new CallViewTouchListener(mLinearLayout, new CallViewTouchListener.OnSwipeCallback() {
            @Override
            public boolean canSwipeLeft() {
                return true;
            }
            @Override
            public boolean canSwipeRight() {
                return false;
            }
            @Override
            public void onSwipeLeft(ViewGroup view) {
                // If killCall fails it only logs and returns false, and the overlay is removed
                // either way.
                killCall(context);
                destroyView();
            }
            @Override
            public void onSwipeRight(ViewGroup view) {}
        }, false, false);
        mLinearLayout.setOnTouchListener(touchListener);


        // The loader receives lookup URIs as its data, so processBitmap casts to Uri and decodes a
        // square photo at the loader's size, taken from dialer_photo_height.
        mImageLoader = new ImageLoader(context, getPreferredImageHeight(context)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhoto(context,(Uri) data, getImageSize());
            }
        };
        mImageLoader.setLoadingImage(R.drawable.ic_contact);
        mImageLoader.setImageFadeIn(false);

        // Must run after mTextView, mImageView and mImageLoader are set, since it uses all three.
        findContactInfo(context,phone);

        mLinearLayout.setBackgroundColor(Color.WHITE);
        mWindowManager.addView(mLinearLayout, params);
    }

    public void findContactInfo(Context context, String number) {
        Uri lookupUri;
        // The number is encoded so characters such as "#" stay inside the filter path segment.
        lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor c = context.getContentResolver().query(lookupUri,new String[] {
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null);
        try {
            // Only the first matching row is used; with no match the raw number is shown and no
            // photo is requested.
            if(c.moveToFirst()){
                mTextView.setText(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                // Indexes 0 and 1 are _ID and LOOKUP_KEY, following the order of the projection
                // above.
                long contactId = c.getLong(0);
                String contactKey = c.getString(1);
                // loadContactPhoto appends its photo paths to this lookup URI.
                lookupUri = ContactsContract.Contacts.getLookupUri(contactId, contactKey);
                mImageLoader.loadImage(lookupUri, mImageView);
            }else{
                mTextView.setText(number);
            }
        } finally {
            // Closed in finally so the cursor is released even if filling the views throws.
            c.close();
        }
    }

    public boolean killCall(Context context) {
        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager =
                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Get the getITelephony() method
            Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
            // getITelephony is looked up by name on the runtime TelephonyManager class because it
            // is not part of its public methods.
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);
            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);
            // Get the endCall method from ITelephony
            Class<?> telephonyInterfaceClass =
                    Class.forName(telephonyInterface.getClass().getName());
            // endCall is looked up on the runtime class of the object getITelephony returned.
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);
        } catch (Exception ex) { // Many things can go wrong with reflection calls.
            // Any failure anywhere in the chain is logged and reported as false; true means
            // endCall was invoked without throwing.
            Log.e("MainActivity", "PhoneStateReceiver **", ex);
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap loadContactPhoto(Context context, Uri uri,int length) {
        final ContentResolver resolver = context.getContentResolver();
        AssetFileDescriptor afd = null;
        // On Ice Cream Sandwich and later the full-size display photo is tried first, decoded with
        // sampling to about length by length pixels.
        if (Utils.hasICS()) try {
            Uri photoUri = Uri.withAppendedPath(uri, Contacts.Photo.DISPLAY_PHOTO);
            afd = resolver.openAssetFileDescriptor(photoUri, "r");
            if (afd != null) {
                return ImageLoader.decodeSampledBitmapFromDescriptor(
                        afd.getFileDescriptor(), length, length);
            }
        } catch (FileNotFoundException e) {
            // fall through and read from photo store below
        } finally {
            // Runs before the method returns, so the descriptor is closed on both the success and
            // the not-found path.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        // If the modern way didn't work, then try reading from the thumbnail store
        try {
            // The photo content directory is read when no display photo was returned; if it is
            // missing too, the method returns null.
            final Uri thumbUri = Uri.withAppendedPath(uri,
                    Contacts.Photo.CONTENT_DIRECTORY);
            afd = context.getContentResolver().openAssetFileDescriptor(
                    thumbUri, "r");
            if (afd != null) {
                return ImageLoader.decodeSampledBitmapFromDescriptor(
                        afd.getFileDescriptor(), length, length);
            }
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private int getPreferredImageHeight(Context context) {
        // This pixel size becomes the loader's image size and so the edge of the square photo
        // decode.
        return context.getResources().getDimensionPixelSize(R.dimen.dialer_photo_height);
    }
}
