/*
 * Draws a Sign image at its render position, optionally rotated about a separate pivot point. The
 * image and its length-by-width model size come from the first Sign this renderer was built for.
 */
package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import cz.ixvorix.krizovatky.android.engine.Sign;
import cz.ixvorix.krizovatky.android.util.RenderPosition;
import cz.ixvorix.krizovatky.android.view.Projection;

public class SignRenderer extends BaseRenderer {


    private double width;
    private double length;
	private Paint paint;

    public SignRenderer(final Context context, final Sign sign) {
		super();
        loadBitmap(context, sign.getImage() + ".png");
        this.width = sign.getWidth();
        this.length = sign.getLength();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}


	public void draw(final Canvas canvas, final Projection projection, final Sign sign) {
        RenderPosition pos = sign.getRenderPosition();

        // Length is the horizontal size, width the vertical one.
        final Bitmap bitmap = getScaledBitmap(projection, this.length, this.width);
        if (bitmap != null) {
        	int[] rotatePixels = new int[2];
        	int[] pixels = new int[2];
        	canvas.save();

            // The canvas is rotated about the projected pivot before drawing, so the image turns
            // around that point instead of its own corner; angles are in degrees.
            projection.toPixels(pos.getPivotPosition().x, pos.getPivotPosition().y, rotatePixels);
            if (pos.rotationAngle != 0) {
                canvas.rotate(pos.rotationAngle, rotatePixels[0], rotatePixels[1]);
            }

            // The top-left corner is projected after the rotation is set, and restore undoes the
            // rotation afterwards.
            projection.toPixels(pos.getRenderPosition().x, pos.getRenderPosition().y, pixels);
            canvas.drawBitmap(bitmap, pixels[0], pixels[1], paint);
            canvas.restore();
        }
    }

}
