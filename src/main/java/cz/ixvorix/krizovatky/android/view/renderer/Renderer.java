package cz.ixvorix.krizovatky.android.view.renderer;

public interface Renderer {
    /**
     * Asset folder prefix that BaseRenderer puts before every image file name.
     */
    public static final String GRAPHICS_PATH = "graphics/";
}
