/*
 * Draws the junction ground picture over the unit square (0,0) to (1,1) of model space, rotated
 * about its centre. The asset name is "junct_" plus the roads definition, then "_" and the rails
 * definition when the junction has rails, then ".png". Flipping is left to the BaseRenderer cache.
 */
package cz.ixvorix.krizovatky.android.view.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.view.Projection;

public class GroundRenderer extends BaseRenderer {

    private Paint paint;
	/**
	 * Size of the asset as loaded; stays 0 if loading failed.
	 */
	private int origBitmapWidth;
	private int origBitmapHeight;


    public GroundRenderer(final Context context, final Junction junction) {
        super();
        StringBuilder resourceName = new StringBuilder();
        resourceName.append("junct_").append(junction.getRoadsDef());
        if (junction.hasRails()) {
            resourceName.append("_").append(junction.getRailsDef());
        }
        resourceName.append(".png");
        loadBitmap(context, resourceName.toString());
        if (origBitmap != null) {
        	origBitmapWidth = origBitmap.getWidth();
        	origBitmapHeight = origBitmap.getHeight();
        }
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }


    public void draw(final Canvas canvas, final Projection projection, final Junction junction) {
        // The flipped state lives in the shared cached bitmap, so junctions with the same roads
        // and rails but different flips re-mirror it on each switch.
        Bitmap bitmap = getScaledBitmap(projection, 1.0, 1.0, junction.ishFlip(), junction.isvFlip());
        if (bitmap != null) {
            int[] offset = new int[2];
            int[] center = new int[2];
            
            // offset is the top-left corner and center the projection of (0.5, 0.5); rotating
            // about center turns the picture in place, and save/restore keeps the rotation off
            // later drawing.
            projection.toPixels(0, 0, offset);
            projection.toPixels(0.5, 0.5, center);
            int rotateAngle = junction.getRotateAngle();
            
        	canvas.save();
        	canvas.rotate(rotateAngle, center[0], center[1]);

        	canvas.drawBitmap(bitmap, offset[0], offset[1], paint);
        	
        	canvas.restore();
        }
    }


	public int getOrigBitmapWidth() {
		return origBitmapWidth;
	}


	public int getOrigBitmapHeight() {
		return origBitmapHeight;
	}
    
}
