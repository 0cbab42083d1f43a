/*
 * Draws a decoration image at its render position, sized length by width in model units and
 * mirrored when the decoration asks for it. The image is loaded in the constructor from the
 * decoration's image name plus ".png" and scaled lazily by BaseRenderer.
 */
package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import cz.ixvorix.krizovatky.android.engine.Decoration;
import cz.ixvorix.krizovatky.android.engine.Positions;
import cz.ixvorix.krizovatky.android.util.RenderPosition;
import cz.ixvorix.krizovatky.android.view.Projection;

public class DecorRenderer extends BaseRenderer {

    /**
     * Taken from the decoration given to the constructor; RendererFactory shares one renderer per
     * image name, so later decorations with that image are drawn at this size.
     */
    private double width;
    private double length;
    private Paint paint;

    public DecorRenderer(final Context context, final Decoration decor) {
        super();
        loadBitmap(context, decor.getImage() + ".png");
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        width = decor.getWidth();
        length = decor.getLength();
    }


    public void draw(final Canvas canvas,final Projection projection, final Decoration decor) {
        final RenderPosition pos = decor.getRenderPosition();
        // Length is the horizontal size, width the vertical one.
        Bitmap bitmap = getScaledBitmap(projection, length, width);
        if (bitmap != null) {
            int[] pixels = new int[2];
            canvas.save();
            projection.toPixels(pos.getRenderPosition().x, pos.getRenderPosition().y, pixels);

            // Mirroring makes a temporary copy on every draw and recycles it afterwards, so the
            // cached scaled bitmap stays unflipped.
            if (decor.isFlipped()) {
                Matrix matrix = new Matrix();
                matrix.setScale(decor.isFlipped(Positions.Transform.FLIP_HORIZONTAL) ? -1 : 1, decor.isFlipped(Positions.Transform.FLIP_VERTICAL) ? -1 : 1);
                final Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                canvas.drawBitmap(tmpBitmap, pixels[0], pixels[1], paint);
                tmpBitmap.recycle();
            } else {
                canvas.drawBitmap(bitmap, pixels[0], pixels[1], paint);
            }

            canvas.restore();

        }
    }
}
