/*
 * Drives GameActivity under Robolectric the way a player would. Each driver wraps an
 * ActivityController and gives the GameView a 1280x720 surface when it is built. Tests then let
 * time pass with pass or passUntil: each step sleeps real time, idles the main looper by the same
 * amount and draws one frame onto an offscreen canvas. Taps become ACTION_DOWN events at pixel
 * positions, found either from the view's registered hit areas or from a vehicle's position
 * projected onto the screen. The reflection helpers read and write the private and static fields
 * that these steps and the tests need.
 */
package cz.ixvorix.krizovatky.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.GameContext;
import cz.ixvorix.krizovatky.android.JunctionApplication;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.engine.Car;
import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.Vehicle;
import cz.ixvorix.krizovatky.android.util.FileTool;
import cz.ixvorix.krizovatky.android.util.PhysicsTool;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.view.GameView;
import cz.ixvorix.krizovatky.android.view.Projection;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays GameActivity as a player would: the surface that the system would give the view, frames
 * drawn as the render thread draws them, real time passing for the game's animations, and taps.
 */
public class GameDriver {
    /**
     * Size of the surface passed to surfaceChanged and of the offscreen bitmap; tap(Vehicle)
     * rotates around half of it, (640, 360).
     */
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;

    final ActivityController<GameActivity> controller;
    /**
     * Set by attach(), so it refers to the GameView that was current when attach last ran.
     */
    GameView view;
    /**
     * Frames are drawn here only so that onDraw runs; nothing reads the bitmap back.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));

    /**
     * Calls attach at once, so every driver has a view with a surface before its first use.
     */
    GameDriver(ActivityController<GameActivity> controller) {
        this.controller = controller;
        attach();
    }

    static GameDriver start() {
        // setup() takes the activity all the way to resumed and visible, so the game uses the
        // junction its own context built.
        return new GameDriver(Robolectric.buildActivity(GameActivity.class).setup());
    }

    /**
     * Starts a game whose first round is the given junction instead of a random one; each car is
     * given as {incoming, outgoing} road and gets the next car image of the configuration.
     */
    static GameDriver start(int roads, int[] broadway, int[]... cars) {
        // Only create() runs at first, so the context's junction fields can be replaced before
        // start, postCreate and resume use them.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        GameActivity activity = controller.get();
        GameContext context = (GameContext) field(activity, "gameContext");
        // Car i gets infos[i], so passing more cars than the configuration has car images throws
        // ArrayIndexOutOfBoundsException.
        Config.ObjectInfo[] infos = context.getConfig().listObjects(activity, Config.ObjectType.CAR);
        Junction junction = new Junction(5, roads, 0);
        // The first two entries of broadway become the two arguments; a shorter array throws.
        junction.setBroadway(broadway[0], broadway[1]);
        for (int i = 0; i < cars.length; i++) {
            // For example, {0, 2} adds a car that comes in on road 0 and leaves by road 2.
            junction.addCar(new Car(infos[i], cars[i][0], cars[i][1]));
        }
        setField(context, "junction", junction);
        // Both result fields are taken from the injected junction, so they agree with it rather
        // than with the junction that create() built.
        setField(context, "junctionResult", junction.getResult());
        setField(context, "fullJunctionResult", junction.getResult());
        // Completes the lifecycle that create() began.
        return new GameDriver(controller.start().postCreate(null).resume().visible());
    }

    /** Uses the app's configuration with the given value replaced, e.g. "time_limit", "start", 1.5. */
    static void configure(String object, String key, Object value) throws Exception {
        // Each call reads configuration.json from the assets again, so a value changed by an
        // earlier call is lost; only the one value named here differs from the file.
        JunctionApplication application = (JunctionApplication) RuntimeEnvironment.getApplication();
        JSONObject json = new JSONObject(new String(FileTool.getFileContent(
                application.getAssets().open("configuration.json")), "UTF-8"));
        // getJSONObject throws if the object is missing, which fails the test.
        json.getJSONObject(object).put(key, value);
        setField(application, "config", new Config(json.toString()));
    }

    /** Taps the middle of the hit area that the view registered under the tag. */
    void tapHitArea(String tag) throws InterruptedException {
        // The first area with an equal tag is tapped; a later area with the same tag is never
        // reached.
        for (Object area : (List<?>) field(view, "hitAreas")) {
            if (tag.equals(field(area, "tag"))) {
                // The area's type is told apart by its simple class name because its fields are
                // read only through reflection.
                if ("CircleHitArea".equals(area.getClass().getSimpleName())) {
                    // a circle around a point of the junction
                    Point center = (Point) field(area, "center");
                    // toPixels writes x into pixels[0] and y into pixels[1].
                    int[] pixels = new int[2];
                    ((Projection) field(view, "projection")).toPixels(center.x, center.y, pixels);
                    tap(pixels[0], pixels[1]);
                    return;
                }
                // Any other kind of area must have a rect field, or field() throws
                // IllegalStateException.
                Rect rect = (Rect) field(area, "rect");
                tap(rect.exactCenterX(), rect.exactCenterY());
                return;
            }
        }
        throw new AssertionError("no hit area " + tag);
    }

    void attach() {
        // The surface callbacks are made in the order the system uses, created and then changed,
        // with format 0 at WIDTH x HEIGHT.
        view = (GameView) controller.get().findViewById(R.id.gameView);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, WIDTH, HEIGHT);
    }

    GameContext context() {
        // Read again on every call, so it follows the activity's current context and can be null,
        // which awaitState checks.
        return (GameContext) field(controller.get(), "gameContext");
    }

    /** Lets time pass for the game's animators and draws the frames meanwhile. */
    void pass(long millis) throws InterruptedException {
        // Each step covers 15 ms: for example, pass(250) draws about 16 frames. The last step can
        // overrun the end by up to one step.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            view.onDraw(canvas);
        }
    }

    /** Plays frames while real time passes, until the condition holds. */
    boolean passUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each 30 ms pass, so a condition that already holds
        // returns without drawing a frame.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pass(30);
        }
        // Checked once more so that the result reflects the final state even when the time ran
        // out.
        return condition.getAsBoolean();
    }

    boolean awaitState(GameContext.State state, long millis) throws InterruptedException {
        return passUntil(() -> context() != null && context().getState() == state, millis);
    }

    void tap(float x, float y) throws InterruptedException {
        // Playing 250 ms of frames first keeps consecutive taps at least that far apart in real
        // time.
        pass(250);
        long now = SystemClock.uptimeMillis();
        // The whole tap is one ACTION_DOWN event, with down time and event time both set to now
        // and meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Taps the middle of the vehicle where the screen shows it. */
    void tap(Vehicle vehicle) throws InterruptedException {
        // The middle lies half the length along x from the front in the vehicle's own frame and is
        // then rotated around the front. For example, a front at (100, 50) with length 40 gives
        // (120, 50) before the rotation.
        Point front = vehicle.getVehiclePosition().mainPoint;
        Point middle = new Point(front.x + vehicle.getLength() / 2, front.y);
        PhysicsTool.rotatePoint(middle, front, vehicle.getVehiclePosition().rotation);
        int[] pixels = new int[2];
        ((Projection) field(view, "projection")).toPixels(middle.x, middle.y, pixels);
        Point screen = new Point(pixels[0], pixels[1]);
        // After projection the point is rotated around the screen centre by the junction's
        // rotation, so the tap lands where the rotated junction shows the vehicle.
        PhysicsTool.rotatePoint(screen, new Point(WIDTH / 2, HEIGHT / 2), context().getJunctionRotation());
        tap((float) screen.x, (float) screen.y);
    }

    /** Idles the main looper while real time passes, until the condition holds. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        // Unlike passUntil, this draws no frames and runs only the tasks already due every 20 ms,
        // which suits screens without a GameView.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field declared in a superclass is not
     * found and ends in IllegalStateException.
     */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // The instance argument is null because the field is static.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            // Same lookup as field(), so the same rule about superclasses applies.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
