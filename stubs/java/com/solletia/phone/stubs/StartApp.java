// Phone stand-in for the start command: launches the launcher screen (HistoryActivity) under
// Robolectric on the seeded phone stand-in, prints the rows it lists and writes target/history.png.
package com.solletia.phone.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.TestUtil;
import com.solletia.phone.sms.HistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PhoneStandIn.install();
		PhoneStandIn.seed("phone-seed.txt");
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		TestUtil.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 1);
		// Photos load on background threads.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		ListAdapter adapter = list.getAdapter();
		System.out.println("History, newest first:");
		for (int i = 0; i < adapter.getCount() - 1; i++) {
			View row = adapter.getView(i, null, list);
			String name = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
			boolean unread = row.findViewById(R.id.icon1).getVisibility() == View.VISIBLE;
			boolean missed = row.findViewById(R.id.icon2).getVisibility() == View.VISIBLE;
			System.out.println("  " + name + (unread ? "  [unread SMS]" : "") + (missed ? "  [missed call]" : ""));
		}
		System.out.println("  (contacts)");

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// A fade-in starts at its first draw, so the second draw shows it done.
		root.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		root.draw(new Canvas(bitmap));
		File out = new File("target/history.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
