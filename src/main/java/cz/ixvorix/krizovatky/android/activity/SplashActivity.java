/*
 * Shows a splash screen while a background thread preloads graphics, then opens the main menu. The
 * thread reads the size of each graphics asset into the Config, builds ground and vehicle
 * renderers for every junction, car and tram, and posts percentage progress to the UI thread.
 * After preloading, it waits SHOW_DELAY and calls forward(); a touch after preloading calls it
 * sooner. The preloaded and finishing flags are shared between the loader thread and the UI thread
 * under the static LOCK.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.engine.Car;
import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Tram;
import cz.ixvorix.krizovatky.android.engine.Vehicle;
import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.view.renderer.RendererFactory;
import cz.ixvorix.krizovatky.android.view.renderer.VehicleRenderer;

import java.io.IOException;
import java.io.InputStream;

import ma.util.android.tools.StringTool;

/**
 * Splash and preloader screen.
 */
public class SplashActivity extends BaseActivity {
    /**
     * The wait passed to Common.sleep after preloading before the screen leaves on its own.
     */
    private static final int SHOW_DELAY = 3000;
    /**
     * A static lock shared by every instance, which guards both flags.
     */
    private static final Object LOCK = new Object();

    /**
     * Set by the loader thread under LOCK; touches are ignored until it is true.
     */
    private boolean preloaded;
    private boolean finishing;

    private TextView progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Analytics.sendEvent(R.string.category_app, R.string.action_splash);

        TextView mainInfo = (TextView)findViewById(R.id.main_info);
        mainInfo.setText(StringTool.nonBreakAfterPrepositions(
            mainInfo.getText().toString())
        );

        preloaded = false;
        finishing = false;
        progressView = (TextView)findViewById(R.id.progress);

        // Runs preloading, marks it done, waits and then calls forward() on this background
        // thread.
        Thread preloader = new Thread(new Runnable() {
            @Override
            public void run() {
                preloadBitmaps();
                synchronized (LOCK) {
                    preloaded = true;
                }
                // The delay starts only after preloading, so without a touch the splash lasts as
                // long as the preload plus SHOW_DELAY.
                Common.sleep(SHOW_DELAY);
                forward();
            }
        });
        preloader.start();
    }

    /**
     * Called from the loader thread and from touch. The finishing flag lets only the first call
     * start the menu, and none starts it once the splash was left with back.
     */
    private void forward() {
        synchronized (LOCK) {
            if (!finishing && !isFinishing()) {
                finishing = true;
                startActivity(new Intent(this, MainMenuActivity.class));
                finish();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Only a press counts. While preloading is unfinished or the screen is already leaving, it
        // returns false so the touch is not consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            synchronized (LOCK) {
                if (!preloaded || finishing) {
                    return false;
                }
            }
            // Called outside the lock block, but forward() rechecks finishing under LOCK, so a
            // race with the loader thread still starts the menu only once.
            forward();
            handled = true;
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    private void preloadBitmaps() {
        RendererFactory rendererFactory = RendererFactory.getInstance();
        Config config = getConfig();

        // read image information
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoding bounds only fills outWidth and outHeight without allocating pixel data, and
        // opts is reused for every asset.
        opts.inJustDecodeBounds = true;
        AssetManager assetManager = getAssets();
        try {
            // Each asset's size is stored under its file name without the extension.
            for (String asset : assetManager.list("graphics")) {
                try (InputStream in = assetManager.open("graphics/" + asset)) {
                    BitmapFactory.decodeStream(in, null, opts);
                }
                config.setBitmapSize(
                    Common.getFilenameWithoutExt(asset),
                    opts.outWidth,
                    opts.outHeight
                );
                // While the config reports a canvas size of 0, the width of an asset whose name
                // starts with "junct" is taken as the canvas size.
                if (config.getCanvasSize(this) == 0.0 && asset.startsWith("junct")) {
                    config.setCanvasSize(opts.outWidth);
                }
            }
        } catch (IOException e) {
            // Failing to list or open any asset ends the preload with an unchecked exception on
            // the loader thread, so forward() is not reached.
            throw new IllegalStateException("assets are not readable");
        }

        int junctCount = config.getJunctCount();
        Config.ObjectInfo[] infoCars = config.listObjects(this, Config.ObjectType.CAR);
        Config.ObjectInfo[] infoTrams = config.listObjects(this, Config.ObjectType.TRAM);

        // preload images
        double progressMax = infoCars.length + junctCount + infoTrams.length;
        // progressMax is a double, so the division is fractional. For example, 3 junctions, 10
        // cars and 2 trams make 15, and after the 6th item 6/15 = 0.4 shows as 40%.
        int progress = 0;
        for (int i = 0; i < junctCount; i++) {
            Junction junction = new Junction(
                config.getJunctTiles(i),
                config.getJunctRails(i)
            );
            // The returned renderer is not kept; the call is made so RendererFactory loads the
            // images before the game.
            rendererFactory.getGroundRenderer(this, junction);
            progress++;
            incrementProgress(progress / progressMax);
        }
        for (Config.ObjectInfo objectInfo : infoCars) {
            Vehicle vehicle = new Car(objectInfo, 1, 5);
            rendererFactory.getVehicleRenderer(this, vehicle);
            progress++;
            incrementProgress(progress / progressMax);
        }
        for (Config.ObjectInfo objectInfo : infoTrams) {
            Vehicle vehicle = new Tram(objectInfo, 1, 5);
            VehicleRenderer renderer = rendererFactory.getVehicleRenderer(this, vehicle);
            // For trams, the size recorded during the asset scan is replaced, under the vehicle's
            // image name, by the original width and height reported by the renderer.
            config.setBitmapSize(
                vehicle.getImage(),
                renderer.getOrigWidth(),
                renderer.getOrigHeight()
            );
            progress++;
            incrementProgress(progress / progressMax);
        }
    }

    private void incrementProgress(final double percent) {
        // Posting to the view moves the text update onto the UI thread, since this is called from
        // the loader thread.
        progressView.post(new Runnable() {
            @Override
            public void run() {
                // A fraction of 0.4 is shown as "40%".
                progressView.setText(Math.round(100 * percent) + "%");
            }
        });
    }
}
