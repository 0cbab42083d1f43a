package ma.util.android.tools;

import android.graphics.Bitmap;

public class ImageTool {
	
	/** Return scaled bitmap such as (width != 0 && height != 0 && (width > size || height > size)) ==> ((w == size && h < size) || (w < size && h == size)) */
	public static Bitmap scaledImage(Bitmap bm, int size) {
		Bitmap result = null;
    	float width = bm.getWidth();
    	float height = bm.getHeight();
    	// The longer side is scaled down to size while keeping the aspect ratio. For example,
    	// 800x400 with size 200 gives 200x100. A square goes through the else branch.
    	if (width > height) {
    		if (width > size) {
    			width = size;
    			height = size * (height / bm.getWidth());
    			result = Bitmap.createScaledBitmap(bm, (int) width, (int) height, true);
    		}
    	}
    	else {
    		if (height > size) {
    			width = size * (width / height);
    			height = size;
    			result = Bitmap.createScaledBitmap(bm, (int) width, (int) height, true);
    		}
    	}
    	// An image that is already within size is returned as is.
    	return result != null ? result : bm;
    }

}
