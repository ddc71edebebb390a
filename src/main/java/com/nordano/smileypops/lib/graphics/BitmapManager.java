package com.nordano.smileypops.lib.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.nordano.utils.StatUtils;

import java.util.HashMap;

/**
 * Loads every drawable once and draws it. The images are made for a 1.5 px per dip screen
 * (density 240), so each is scaled by the screen density set up in StatUtils. Ref 0 means "no
 * image" and draws nothing.
 */
public class BitmapManager {

	private static final float IMAGE_DENSITY = 240f;

	private static BitmapManager instance;

	private final Resources resources;
	private final HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private BitmapManager(Context context) {
		resources = context.getResources();
	}

	/**
	 * Must run before the first getInstance() user is built.
	 */
	public static void init(Context context) {
		instance = new BitmapManager(context);
	}

	public static BitmapManager getInstance() {
		return instance;
	}

	public synchronized Bitmap getBitmap(int ref) {
		if (ref == 0) {
			return null;
		}
		Bitmap bitmap = bitmaps.get(ref);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			Bitmap raw = BitmapFactory.decodeResource(resources, ref, options);
			if (raw == null) {
				return null;
			}
			int width = Math.max(1, Math.round(raw.getWidth() * StatUtils.screenDensityX / IMAGE_DENSITY));
			int height = Math.max(1, Math.round(raw.getHeight() * StatUtils.screenDensityY / IMAGE_DENSITY));
			bitmap = Bitmap.createScaledBitmap(raw, width, height, true);
			bitmaps.put(ref, bitmap);
		}
		return bitmap;
	}

	public int getBitmapWidth(int ref) {
		Bitmap bitmap = getBitmap(ref);
		return bitmap != null ? bitmap.getWidth() : 0;
	}

	public int getBitmapHeight(int ref) {
		Bitmap bitmap = getBitmap(ref);
		return bitmap != null ? bitmap.getHeight() : 0;
	}

	/**
	 * Draws the whole bitmap with its top left corner at a position in dip.
	 */
	public void drawBitmap(Canvas c, int ref, float xDip, float yDip) {
		Bitmap bitmap = getBitmap(ref);
		if (bitmap != null && c != null) {
			c.drawBitmap(bitmap, StatUtils.dipToPixel_X(xDip), StatUtils.dipToPixel_Y(yDip), paint);
		}
	}

	/**
	 * Draws a part of the bitmap (source rect in the scaled bitmap's pixels) into a destination
	 * rect in screen pixels.
	 */
	public void drawBitmap(Canvas c, int ref, Rect src, Rect dst) {
		Bitmap bitmap = getBitmap(ref);
		if (bitmap != null && c != null) {
			c.drawBitmap(bitmap, src, dst, paint);
		}
	}
}
