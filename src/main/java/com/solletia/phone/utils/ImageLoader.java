package com.solletia.phone.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the main thread. Subclasses decode the bitmap for a data
 * object in processBitmap, which runs on a background thread.
 */
public abstract class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final int FADE_IN_TIME = 200;

	private final Resources mResources;
	private final int mImageSize;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private int mLoadingResId;
	private boolean mFadeInBitmap = true;
	private LruCache<String, Bitmap> mMemoryCache;

	private final Object mPauseWorkLock = new Object();
	private boolean mPauseWork = false;

	// The data each view was last asked to show. Results for older data are dropped.
	private final Map<ImageView, Object> mViewData = new WeakHashMap<ImageView, Object>();

	public ImageLoader(Context context, int imageSize) {
		mResources = context.getResources();
		mImageSize = imageSize;
	}

	/**
	 * Decodes the bitmap for data. Runs on a background thread; null leaves the loading image.
	 */
	protected abstract Bitmap processBitmap(Object data);

	public int getImageSize() {
		return mImageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingResId = resId;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Adds a memory cache holding the given share of the app's memory. The cache is kept in a
	 * retained fragment so it survives the activity's re-creation.
	 */
	public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		if (retainFragment.mCache == null) {
			// Sized in kilobytes
			int cacheSize = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
			retainFragment.mCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
				}
			};
		}
		mMemoryCache = retainFragment.mCache;
	}

	/**
	 * Shows the loading image in imageView at once, then the bitmap for data once it is ready.
	 */
	public void loadImage(final Object data, final ImageView imageView) {
		synchronized (mViewData) {
			if (data == null) {
				mViewData.remove(imageView);
			} else {
				mViewData.put(imageView, data);
			}
		}
		if (data == null) {
			imageView.setImageResource(mLoadingResId);
			return;
		}

		final String key = String.valueOf(data);
		if (mMemoryCache != null) {
			Bitmap bitmap = mMemoryCache.get(key);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}

		imageView.setImageResource(mLoadingResId);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Waits while work is paused, e.g. during a list fling
				synchronized (mPauseWorkLock) {
					while (mPauseWork) {
						try {
							mPauseWorkLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				if (!isCurrent(imageView, data)) {
					return;
				}
				final Bitmap bitmap = processBitmap(data);
				if (bitmap == null) {
					return;
				}
				if (mMemoryCache != null) {
					mMemoryCache.put(key, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isCurrent(imageView, data)) {
							setImageBitmap(imageView, bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * While paused, background loads wait until work is resumed.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Decodes an image scaled down by a power of two, but no smaller than reqWidth x reqHeight.
	 * Returns null if the descriptor cannot be read or holds no image.
	 */
	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor,
			int reqWidth, int reqHeight) {
		// The image is read once, so the second pass does not depend on the descriptor's
		// position. The stream is not closed: the caller owns the descriptor.
		final byte[] data;
		try {
			InputStream in = new FileInputStream(fileDescriptor);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			data = out.toByteArray();
		} catch (IOException e) {
			return null;
		}

		// First pass reads only the size
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private boolean isCurrent(ImageView imageView, Object data) {
		synchronized (mViewData) {
			return data.equals(mViewData.get(imageView));
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			Drawable loading = mLoadingResId != 0 ? mResources.getDrawable(mLoadingResId)
					: new ColorDrawable(0);
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					loading, new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Headless fragment kept across activity re-creation, holding the memory cache.
	 */
	public static class RetainFragment extends Fragment {
		LruCache<String, Bitmap> mCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
