/*
 * Stand-in for the MetaWatch Manager app and the watch it drives (a host). Written from the
 * app's calls; it records what the app shows on the watch.
 */
package org.metawatch.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import somo.common.data.DataLogItem;

/**
 * The watch protocol: a 96×96 screen bitmap is sent to a buffer and shown on update. The watch's
 * side keeps the bitmap shown and the text drawn on it.
 */
public class Protocol {

	public static final int SIZE = 96;

	private static Bitmap buffer, shown;
	private static String bufferText, shownText;
	private static String lastText;
	private static int updates;

	/** Draws the ride values of the item as lines of text. */
	public static Bitmap createVCBitmapFromDataLogItem(Context context, DataLogItem item) {
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(12);
		String[] lines = {
				String.format(java.util.Locale.US, "%.1f km/h", item.getSpeed()),
				String.format(java.util.Locale.US, "%.2f km", item.getDistance() / 1000f),
				item.getCadence() + " rpm",
				item.getHeartRate() + " bpm",
				"Lap " + item.getLap()};
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], 2, 14 + 18 * i, paint);
		}
		synchronized (Protocol.class) {
			lastText = String.join("\n", lines);
		}
		return bitmap;
	}

	public static synchronized void sendLcdBitmap(Bitmap bitmap, int bufferType) {
		if (MetaWatchService.connectedAddress == null) {
			return;
		}
		buffer = bitmap;
		bufferText = lastText;
	}

	public static synchronized void updateDisplay(int bufferType) {
		if (MetaWatchService.connectedAddress == null) {
			return;
		}
		if (buffer != null) {
			shown = buffer;
			shownText = bufferText;
		}
		updates++;
	}

	/** The bitmap the watch shows. */
	public static synchronized Bitmap getShownBitmap() {
		return shown;
	}

	/** The text lines of the bitmap the watch shows. */
	public static synchronized String getShownText() {
		return shownText;
	}

	public static synchronized int getUpdates() {
		return updates;
	}
}
