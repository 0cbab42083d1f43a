package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import cz.ixvorix.krizovatky.android.util.Common;

/**
 * Helper class which know how to draw counter.
 * 
 */
public class CounterRenderer extends BaseRenderer {

	/**
	 * Number of counter pictures, counter_bg_0 to counter_bg_24.
	 */
	private static final int STEPS = 25;
	private Bitmap[] bitmaps = new Bitmap[STEPS];

	private Paint paint;

	/**
	 * Constructor.
	 */
	public CounterRenderer(final Context context) {

		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		int id;
		final Resources resources = context.getResources();
		for (int i = 0; i < STEPS; i++) {
			id = Common.getDrawableIdentifier(context, "counter_bg_" + i);
			this.bitmaps[i] = BitmapFactory.decodeResource(resources, id);
		}

	}

	/**
	 * draw counter on destination canvas.
	 * 
	 * @param canvas
	 *            canvas to render
	 * @param x
	 *            left edge in pixels
	 * @param y
	 *            top edge in pixels
	 * @param size
	 *            size in pixels
	 * @param number
	 *            percentage (0 ... 100) selecting the counter picture
	 */
	public void draw(final Canvas canvas, final int x, final int y,
			final int size, int number) {

		// Clamping keeps the picture index within 0..STEPS-1.
		if(number < 0){
			number = 0;
		} else if(number > 100){
			number = 100;
		}

		// picture index from percentage 0 ... 100
		int stepNum = Math.round((100 - number) * (STEPS-1) / 100f);
		// number 100 gives index 0, number 0 gives 24, and number 50 gives round(50*24/100f) = 12.
		Bitmap bitmap = this.bitmaps[stepNum];

		// scale bitmap if needed
		if (bitmap.getWidth() != size || bitmap.getHeight() != size) {
			// The resized picture replaces the cached one, so later draws at the same size skip
			// scaling. A different size rescales from the already resized picture.
			Bitmap tmpBitmap = Bitmap.createScaledBitmap(bitmap, size, size,
					true);
			bitmap.recycle();
			bitmap = tmpBitmap;
			this.bitmaps[stepNum] = bitmap;
		}
		
		canvas.drawBitmap(bitmap, x, y, this.paint);
		

	}
}
