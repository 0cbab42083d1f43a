/*
 * Renders the junction-crossing game on a SurfaceView and drives each round through its states.
 * The junction, vehicles, signs and decorations come from the RendererFactory singleton and are
 * drawn in a rotated world layer. A left panel shows points, queued bonuses, level and timer. In
 * the ANSWER state, touches choose the vehicles that leave the junction. Each choice is checked
 * against the JunctionResult, and a wrong choice is simulated as a near miss or a crash. State
 * changes go through setState, which starts fade animators whose end listeners move on to the next
 * state or round. Drawing, touch handling, animator callbacks and state changes share the fields
 * by synchronizing on the static LOCK. The render thread is created in surfaceCreated, init must
 * supply the GameContext before anything is drawn or touched, and stop detaches the context again.
 */
package cz.ixvorix.krizovatky.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cz.ixvorix.krizovatky.android.Bonus;
import cz.ixvorix.krizovatky.android.Config;
import cz.ixvorix.krizovatky.android.GameContext;
import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.animation.Animator;
import cz.ixvorix.krizovatky.android.animation.AnimatorSet;
import cz.ixvorix.krizovatky.android.animation.DecelerateInterpolator;
import cz.ixvorix.krizovatky.android.animation.FloatEvaluator;
import cz.ixvorix.krizovatky.android.animation.LinearInterpolator;
import cz.ixvorix.krizovatky.android.animation.PointEvaluator;
import cz.ixvorix.krizovatky.android.animation.TypeEvaluator;
import cz.ixvorix.krizovatky.android.animation.ValueAnimator;
import cz.ixvorix.krizovatky.android.engine.Decoration;
import cz.ixvorix.krizovatky.android.engine.Junction;
import cz.ixvorix.krizovatky.android.engine.JunctionResult;
import cz.ixvorix.krizovatky.android.engine.Sign;
import cz.ixvorix.krizovatky.android.engine.Tram;
import cz.ixvorix.krizovatky.android.engine.Vehicle;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.PhysicsTool;
import cz.ixvorix.krizovatky.android.util.Point;
import cz.ixvorix.krizovatky.android.util.SoundTool;
import cz.ixvorix.krizovatky.android.util.Vector;
import cz.ixvorix.krizovatky.android.util.VehiclePosition;
import cz.ixvorix.krizovatky.android.view.renderer.CounterRenderer;
import cz.ixvorix.krizovatky.android.view.renderer.CrashRenderer;
import cz.ixvorix.krizovatky.android.view.renderer.GroundRenderer;
import cz.ixvorix.krizovatky.android.view.renderer.RendererFactory;
import cz.ixvorix.krizovatky.android.view.renderer.VehicleRenderer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

import ma.util.android.tools.CloneTool;
import ma.util.android.tools.ValueTool;

/**
 * Registers itself both as its holder's surface callback and as its own touch listener, so the
 * render thread's lifecycle follows the surface and all touches arrive in onTouch.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    private static final String TAG = GameView.class.getSimpleName();

    /**
     * Single static monitor shared by all instances. onDraw, onTouch, surfaceChanged, setState and
     * nearly every animator update or end listener synchronize on it before touching the game
     * context, vehicle positions or the sets of result overlays.
     */
    public static final Object LOCK = new Object();

    /**
     * Guarded by its own monitor rather than LOCK; it is notified when the game ends and when an
     * undo swaps in an earlier GameContext.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * A null value means onDraw rebuilds the projection from the current width, height, infoWidth
     * and maximalJunctionRotation. surfaceChanged and roundStartInitialization set it to null, and
     * screenToJunctionPosition and CircleHitArea check for null before using it.
     */
    private volatile Projection projection;

    private Paint dbgPaint;
    private Paint bonusTextPaint;
    private Paint bonusValuePaint;
    private Paint bonusBgPaint;
    private Paint negBonusBgPaint;
    private Paint pointsTextPaint;
    private Paint pointsValuePaint;
    private Paint pointsBgPaint;
    private Paint resultBoxBgPaint;
    private Paint resultBoxFgPaint;
    private Paint detailInfoFgPaint;
    private Paint levelValuePaint;
    private Paint levelLabelPaint;
    private Paint timerValuePaint;
    private Paint timerLabelPaint;
    private Paint headerInfoTextPaint;
    private Paint headerInfoButtonTextPaint;
    private Paint headerInfoTitlePaint;
    private Paint headerInfoBgPaint;

    /**
     * Surface size in pixels, written in surfaceChanged; the junction is drawn in the area to the
     * right of the infoWidth-wide left panel.
     */
    private int width;
    private int height;
    private int infoWidth;
    private int padding;

    private int boxPadding;
    private int boxPaddingVertical;
    /**
     * Time and points labels are split at newlines into separate lines, which textBounds measures
     * and drawText stacks.
     */
    private String[] lblTime;
    private String[] lblPoints;
    private String lblSeconds;
    private String lblLevel;
    private int lineSpace;

    private Paint paintBonusSeparator;

    private Bitmap iconPause;
    private Bitmap iconCrash;
    private Bitmap iconReplay;
    private Bitmap iconMiss;

    private int titleSpacing;

    private int resultOrderBoxSize;

    /**
     * Touch targets checked in list order in onTouch during the failure states, where the first
     * hit consumes the touch. setState clears the list on every real state change. The info button
     * is inserted at index 0, so it takes precedence over the order circles.
     */
    private final List<HitArea> hitAreas = new ArrayList<HitArea>();

    /**
     * Fraction of an outgoing animation after which the next queued vehicle is started, so
     * vehicles leave overlapping: in a 2.5 s animation the next one starts after 1 s.
     */
    private static final float NEXT_OUTGOING_ANIMATION_FACTOR = 0.4f;

    private GameViewThread renderThread;

    private Handler handler = new Handler();

    private GameContext gameContext;

    private JunctionResult junctionResult;

    /**
     * Animators started through startAnimator. cancelAnimations uses it to cancel them all, and
     * isAnimating uses it to report activity; it drops finished animators lazily while checking.
     */
    private final Set<Animator> animatorSet = new HashSet<Animator>();
    /**
     * True only while cancelAnimations iterates animatorSet. startAnimator then drops any animator
     * started from a cancel callback instead of starting it, which keeps the set from changing
     * during the iteration.
     */
    private boolean animationsSuspended = false;

    private Queue<Long> fpsQueue = new LinkedList<Long>();

    /**
     * 255 means fully visible; onDraw overlays black with alpha 255 - fadeAlpha, so 0 is a fully
     * black playfield.
     */
    private int fadeAlpha = 255;
    /**
     * Vehicles whose outgoing animation is running. In onDraw, a vehicle already queued to leave
     * (outgoing index above 0) that is not in this set is drawn dimmed at alpha 140.
     */
    private Set<Vehicle> outgoingAnimatedVehicles = new HashSet<Vehicle>();

    /**
     * Opacity from 0 to 1 of the numbered order circles shown after a failure, animated by
     * getOrderInfoFadeAnimation.
     */
    float vehicleOrderInfoAlpha = 0;
    /**
     * Both result sets are created together in prepareResultInfoData and set to null together in
     * setState. A null value means no result overlay is drawn.
     */
    private Set<VehicleOrderInfo> vehicleOrderInfos;
    private Set<VehicleOrderDetailInfo> vehicleOrderDetailInfos;

    private int maximalJunctionRotation;
    private LinearInterpolator linearInterpolator;
    private DecelerateInterpolator decelerateInterpolator;

    /**
     * The bonus animator currently counting or removing the head bonus. While it is null and the
     * bonus queue is not empty, each frame posts startBonusAnimation.
     */
    private Animator bonusAnimator = null;
    private Bitmap bmpInfoBg;

    /**
     * The fail bonus blinks for this many seconds before it slides out. While it is shown, tapping
     * it undoes the failed round.
     */
    private static final int FAIL_BONUS_REMOVE_TIMEOUT = 20; //in seconds

    /**
     * Set while a result replay runs so a second tap on the info button does not start a second
     * replay.
     */
    private boolean replyAnimationDisabled = false;
    /**
     * bonusesVerticalOffset goes from 0 to -bonusesSlotHeight while the head bonus slides out;
     * bonusesSlotHeight is the height of the first bonus row drawn.
     */
    private int bonusesVerticalOffset = 0;
    private int bonusesSlotHeight = 0;
    /**
     * Time of the last handled touch, used to ignore touches that come less than 200 ms apart.
     */
    private long lastVehicleTouch = 0;

    /**
     * Opacity of the panel's title and text, 255 after showInfoText and faded to 0 when a replay
     * starts.
     */
    private int infoTextAlpha = 0;
    private String infoText;
    private String infoTextTitle;
    private String infoTextButton;
    /**
     * Consumed by the first drawInfoText that draws the button: it becomes a hit area and the
     * field is cleared, so the hit area is added once per showInfoText.
     */
    private Runnable infoTextButtonCallback;

    /**
     * Deep clone taken in nextRound before the context advances, so restoring it in onTouch brings
     * back the round that just ended. It is also what saveState and loadState keep.
     */
    private GameContext previousGameContext; //undo function is used only for FAIL_PASS
    /**
     * Ensures the points of the cloned context are overwritten at most once per round, when the
     * first fail bonus finishes counting.
     */
    private boolean previousGameContextPointsModified;

    private CrashRenderer.Info crashRendererInfo = null;

    /**
     * Each of the last three seconds plays the countdown sound once; countDownPlayedInfo records
     * which seconds have played.
     */
    private static final int COUNTDOWN_SECONDS = 3;
    /**
     * More rules than this make the detail box show two full rows plus a compact icon row;
     * showVehicleDetailInfo also caps the box height at this many rows.
     */
    private static final int MAX_DETAIL_INFO_ROWS = 3;
    
    /**
     * Set to the rectangle of the fail bonus row when it is drawn first in the band; reset to null
     * each time the bonus band is drawn.
     */
    private Rect failBonusHitArea; //undo function active area

    private boolean[] countDownPlayedInfo = new boolean[COUNTDOWN_SECONDS];

    /**
     * Czech symbols give a decimal comma with one decimal place, for example 7.34 is shown as
     * "7,3".
     */
    private final DecimalFormat timerFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(new Locale("cs")));
    /**
     * Positive values get a plus sign (5 shows as "+5") and negative ones a minus ("-3"). Zero
     * would come out as "+0", so drawPointsAndBonuses writes "0" itself.
     */
    private final DecimalFormat bonusPointFormat = new DecimalFormat("+0;-0");

    private float failBonusTextAlpha = -1; //< 0 - not in fail bonus state


    /**
     * Polls every 10 ms, but only while the state is ANSWER and the game is not paused; in any
     * other case it does not reschedule itself, and resume or setState(ANSWER) restart it. When
     * the remaining time reaches zero it plays the timeout sound and switches to
     * FAIL_TIMEOUT_TRANSITION.
     */
    private Runnable checkRoundTimeout = new Runnable() {

        @Override
        public void run() {
            synchronized (GameView.LOCK) {
                if (gameContext == null)
                    return;
                if (gameContext.getState() == GameContext.State.ANSWER && !gameContext.isPaused()) {
                    final double remainingTime = gameContext.getRoundRemainingTime();
                    if (remainingTime > 0) {
                        // Subtracting 0.1 makes each countdown slot start 0.1 s before the whole
                        // second. For example, 2.05 s gives floor(1.95) = 1 and plays slot 1 once,
                        // 3.05 s gives slot 2, and 0.05 s gives floor(-0.05) = -1, clamped to slot
                        // 0.
                        int remainingSeconds = Math.max(0, (int) Math.floor(remainingTime - 0.1));
                        if (remainingSeconds < COUNTDOWN_SECONDS && !countDownPlayedInfo[remainingSeconds]) {
                            countDownPlayedInfo[remainingSeconds] = true;
                            SoundTool.getInstance().playCountdown();
                        }
                        postDelayed(checkRoundTimeout, 10);
                    } else {
                        SoundTool.getInstance().playTimeout();
                        setState(GameContext.State.FAIL_TIMEOUT_TRANSITION);
                    }
                }
            }
        }
    };



    public GameView(Context context) {
        super(context);
    }

    /**
     * Runs instanceInit; the two-argument constructor used by layout inflation delegates here with
     * defStyle 0.
     */
    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instanceInit();
    }

    public GameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Sets up everything drawing needs once: surface and touch registration, paints built on the
     * app fonts, upper-cased labels, panel dimensions and the decoded icon bitmaps. Paints derived
     * by copying another paint take over its color and typeface and then change only the text
     * size.
     */
    private void instanceInit() {
        getHolder().addCallback(this);

        setOnTouchListener(this);

        Resources res = getContext().getResources();

        Typeface typeFace = Common.getFont(getContext());
        Typeface typeFaceBold = Common.getFontBold(getContext());

        bonusTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bonusTextPaint.setColor(res.getColor(R.color.game_bonus_fg));
        bonusTextPaint.setTextSize(res.getDimension(R.dimen.gameBonusTextSize));
        bonusTextPaint.setTypeface(typeFace);

        bonusValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bonusValuePaint.setColor(res.getColor(R.color.game_bonus_value));
        bonusValuePaint.setTextSize(res.getDimension(R.dimen.gameBonusValueSize));
        bonusValuePaint.setTypeface(typeFaceBold);

        bonusBgPaint = new Paint();
        bonusBgPaint.setColor(res.getColor(R.color.game_bonus_bg));

        negBonusBgPaint = new Paint();
        negBonusBgPaint.setColor(res.getColor(R.color.game_neg_bonus_bg));

        pointsTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointsTextPaint.setColor(res.getColor(R.color.game_points_fg));
        pointsTextPaint.setTextSize(res.getDimension(R.dimen.gamePointTextSize));
        pointsTextPaint.setTypeface(typeFaceBold);

        pointsValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointsValuePaint.setColor(res.getColor(R.color.game_points_value));
        pointsValuePaint.setTextSize(res.getDimension(R.dimen.gamePointValueSize));
        pointsValuePaint.setTypeface(typeFaceBold);

        pointsBgPaint = new Paint();
        pointsBgPaint.setColor(res.getColor(R.color.game_points_bg));

        levelValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        levelValuePaint.setColor(bonusTextPaint.getColor());
        levelValuePaint.setTextSize(res.getDimension(R.dimen.gameTimerTextSize));
        levelValuePaint.setTypeface(typeFaceBold);

        levelLabelPaint = new Paint(levelValuePaint);
        levelLabelPaint.setTextSize(res.getDimension(R.dimen.gameBonusTextSize));

        timerValuePaint = new Paint(pointsValuePaint);
        timerValuePaint.setTextSize(res.getDimension(R.dimen.gameTimerTextSize));

        timerLabelPaint = new Paint(pointsValuePaint);
        timerLabelPaint.setTextSize(bonusTextPaint.getTextSize());

        padding = (int) res.getDimension(R.dimen.gameWindowPadding);

        lblLevel = res.getString(R.string.game_level).toUpperCase();
        lblTime = res.getString(R.string.game_time).toUpperCase().split("\n");
        lblPoints = res.getString(R.string.game_points).toUpperCase().split("\n");
        // The leading space lets the unit be appended straight after the formatted timer number.
        lblSeconds = " " + res.getString(R.string.seconds_short);

        infoWidth = Math.round(res.getDimension(R.dimen.gameInfoWidth));
        boxPadding = Math.round(res.getDimension(R.dimen.gameBoxPadding));
        boxPaddingVertical = Math.round(res.getDimension(R.dimen.gameBoxPaddingVertical));
        lineSpace = Math.round(res.getDimension(R.dimen.gameLineSpace));

        paintBonusSeparator = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBonusSeparator.setColor(res.getColor(R.color.game_bonus_fg));
        paintBonusSeparator.setStrokeWidth(res.getDimension(R.dimen.gameBonusSeparatorWidth));

        iconPause = BitmapFactory.decodeResource(res, R.drawable.icon_pause);
        iconCrash = BitmapFactory.decodeResource(res, R.drawable.icon_crash);
        iconReplay = BitmapFactory.decodeResource(res, R.drawable.icon_reply);
        iconMiss = BitmapFactory.decodeResource(res, R.drawable.icon_miss);

        headerInfoTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerInfoTextPaint.setTextSize(res.getDimension(R.dimen.gameHeaderInfoTextSize));
        headerInfoTextPaint.setColor(Color.WHITE);

        headerInfoButtonTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerInfoButtonTextPaint.setTextSize(res.getDimension(R.dimen.gameHeaderInfoButtonTextSize));
        headerInfoButtonTextPaint.setColor(Color.WHITE);

        float radius = res.getDimension(R.dimen.textShadowRadius);
        float offset = res.getDimension(R.dimen.textShadowOffset);
        headerInfoButtonTextPaint.setShadowLayer(radius, offset, offset, res.getColor(R.color.gameHeaderInfoTextShadow));

        headerInfoTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerInfoTitlePaint.setTextSize(res.getDimension(R.dimen.gameHeaderInfoTitleSize));
        headerInfoTitlePaint.setColor(Color.WHITE);
        headerInfoTitlePaint.setTypeface(typeFaceBold);

        titleSpacing = Math.round(res.getDimension(R.dimen.titleSpacing));

        headerInfoBgPaint = new Paint();
        headerInfoBgPaint.setColor(res.getColor(R.color.gameHeaderInfoBg));

        resultBoxBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        resultBoxBgPaint.setColor(res.getColor(R.color.result_box_bg));

        resultBoxFgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        resultBoxFgPaint.setColor(res.getColor(R.color.result_box_fg));
        resultBoxFgPaint.setTextSize(res.getDimension(R.dimen.resultBoxTextSize));
        resultBoxFgPaint.setTypeface(typeFace);

        detailInfoFgPaint = new Paint(resultBoxFgPaint);
        detailInfoFgPaint.setTextSize(res.getDimension(R.dimen.resultTextSize));

        resultOrderBoxSize = Math.round(res.getDimension(R.dimen.resultOrderBoxSize));
    }


    /**
     * Eight entry positions lie 45 degrees apart. A vehicle entering at a position faces the
     * opposite direction, so position 1 gives ((1+4)%8)*45 = 225 and position 6 gives (10%8)*45 =
     * 90.
     */
    protected double getIncomingCarRotation(int position) {
        return ((position + 4) % 8) * 45;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new render thread is created each time the surface is created, because
        // surfaceDestroyed stops the previous one.
        renderThread = new GameViewThread(this);
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (LOCK) {
            this.width = width;
            this.height = height;
            // Dropping the projection makes the next onDraw recompute the scale and offsets for
            // the new surface size.
            this.projection = null;
            renderThread.invalidate();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null && renderThread.isAlive()) {
            renderThread.stopRunning();
        }
    }


    private void textBounds(String[] text, Paint paint, Rect bounds) {
        bounds.set(0, 0, 0, 0);
        final Rect rect = new Rect();

        for(String line : text) {
            paint.getTextBounds(line, 0, line.length(), rect);
            bounds.bottom += rect.height() + lineSpace;
            bounds.right = Math.max(rect.width(), bounds.right);
        }
    }


    /**
     * y is the top of the block. Each line gets an equal share of the measured height, and y
     * advances before drawing, so every baseline sits at the bottom of its slot. The share uses
     * integer division: a 46 px block of two lines gives 23 px slots.
     */
    private void drawText(Canvas canvas, String[] text, float x, float y, Rect bounds, Paint textPaint) {
        if(text.length == 0)
            return;

        final float lineHeight = bounds.height() / text.length;
        for(String line : text) {
            y += lineHeight;
            canvas.drawText(line, x, y, textPaint);
        }
    }


    @Override
    public void onDraw(Canvas canvas) {
        // The whole frame is drawn under LOCK, so animator callbacks cannot move vehicles or swap
        // the context halfway through a frame. Without a context nothing is drawn.
        synchronized (LOCK) {
            if (gameContext == null)
                return;
            GameContext.State state = gameContext.getState();

            // Transparent background
            if (state == GameContext.State.GAME_OVER) {
                // In GAME_OVER only a transparent fill is drawn, so whatever lies behind the
                // surface shows through.
                canvas.drawColor(Color.TRANSPARENT);
            } else {
                // The rotation applies only between save and restore: the ground, vehicles, signs
                // and decorations turn with the junction, while the panel, overlays and pause icon
                // are drawn upright.
                canvas.save();
                // Black background
                canvas.drawColor(Color.BLACK);

                // Rotate screen
                canvas.rotate(gameContext.getJunctionRotation(), width/2, height/2);

                final RendererFactory rendererFactory = RendererFactory.getInstance();

                // Draw junction
                final Junction junction = gameContext.getJunction();

                GroundRenderer groundRenderer = rendererFactory.getGroundRenderer(getContext(), junction);

                // junctionTranslation is a zero vector, so junctionTransMax is 0 and the divisor
                // is 1. W is half the shorter side of the play area and H half the longer side.
                // The tangent terms enlarge the scale so the drawing still covers the area when
                // rotated by up to maximalJunctionRotation, and 1.15 adds a margin. For a 1280x720
                // surface with infoWidth 280 and no rotation: area 1000x720, scale 1150, x offset
                // 280 + (1000 - 1150)/2 = 205, y offset (720 - 1150)/2 = -215.
                if (projection == null) {
                    // Compute projection
                    final Vector junctionTranslation = new Vector(0, 0);
                    
                    final double junctionTransMax = Math.max(Math.abs(junctionTranslation.x), Math.abs(junctionTranslation.y));
                    final double W = Math.min(width - infoWidth, height) / 2;
                    final double H = Math.max(width - infoWidth, height) / 2;
                    final double beta = Math.toRadians(maximalJunctionRotation);
                    final double scale = ((double)Math.max(width - infoWidth, height) + (Math.tan(beta) * (W + Math.tan(beta / 2.0) * H))) / (1 - junctionTransMax) * 1.15;
                    
                    Common.logI(TAG, "creating projection, width=" + width + ", height=" + height + ", scale=" + scale);
                    projection = new SimpleProjection(infoWidth + (width-infoWidth - (1.0 + junctionTranslation.x) * scale)/2.0 + junctionTranslation.x * scale,
                            (height - (1.0 + junctionTranslation.y) * scale)/2.0 + junctionTranslation.y * scale,
                            scale, scale);
                }

                groundRenderer.draw(canvas, projection, junction);

                // Draw vehicles and signs
                if (!gameContext.isPaused() || state == GameContext.State.FAIL_PASS
                        || state == GameContext.State.FAIL_CRASH || state == GameContext.State.FAIL_TIMEOUT
                        || state == GameContext.State.FAIL_CRASH_TRANSITION || state == GameContext.State.FAIL_PASS_TRANSITION
                        || state == GameContext.State.FAIL_TIMEOUT_TRANSITION) {

                    for (Vehicle v: junction.getVehicles()) {
                        // While answering, a vehicle that has moved away from its ghost (the spot
                        // it reached when entering) is also drawn there at alpha 80, marking where
                        // it started.
                        if ((state == GameContext.State.ANSWER || state == GameContext.State.ANSWER_FINISH) && v.getGhostPosition() != null && !v.getGhostPosition().equals(v.getVehiclePosition())) {

                            rendererFactory.getVehicleRenderer(getContext(), v).draw(canvas, projection, v.getGhostPosition(), v.getBlinker(), 80);

                        }
                        if (!v.isGone()) {
                            // Gone vehicles are not drawn. Vehicles queued to leave but not yet
                            // moving are dimmed to 140, and all others are drawn at 255.
                            rendererFactory.getVehicleRenderer(getContext(), v).draw(canvas, projection, v.getVehiclePosition(), v.getBlinker(), (gameContext.getOutgoingIndex(v) > 0 && !outgoingAnimatedVehicles.contains(v)) ? 140 : 255);
                        }
                    }
    
                    if (crashRendererInfo != null) {
                        CrashRenderer crashRenderer = rendererFactory.getCrashRenderer(getContext());
                        crashRenderer.draw(getContext(), canvas, projection, gameContext.getConfig(), crashRendererInfo);
                    }

                    for (Sign s: junction.getSigns()) {
                        rendererFactory.getSignRenderer(getContext(), s).draw(canvas, projection, s);
                    }
                }

                for (Decoration decor : junction.getDecors()) {
                    rendererFactory.getDecorRenderer(getContext(), decor).draw(canvas, projection, decor);
                }
                canvas.restore();

                if (fadeAlpha < 255) {
                    // Black overlay whose alpha is the inverse of fadeAlpha: fadeAlpha 55 gives an
                    // overlay alpha of 200.
                    canvas.drawColor(Color.argb(255 - fadeAlpha, 0, 0, 0));
                }

                // Filled by drawPointsAndBonuses with the panel band between the points box and
                // the timer box; drawInfoText draws into that band.
                final Rect headerBounds = new Rect();

                drawPointsAndBonuses(canvas, headerBounds);

                if (infoText != null) {
                    drawInfoText(canvas, headerBounds);
                }
                if (vehicleOrderInfos != null)
                    drawVehiclesResultInfo(canvas);

                if (gameContext.isPaused()) {
                    // The pause overlay darkens everything at alpha 180 and centers the pause icon
                    // on the whole surface, panel included.
                    canvas.drawColor(Color.argb(180, 0, 0, 0));
                    canvas.drawBitmap(iconPause, (width-iconPause.getWidth())/2, (height-iconPause.getHeight())/2, null);
                }
            }

        }
    }

    /**
     * Darkens the panel above and below the header band at alpha 220, then lays out top to bottom
     * inside the band: the title, titleSpacing, the text block, three titleSpacings, then the
     * optional button.
     */
    private void drawInfoText(Canvas canvas, Rect headerBounds) {
        headerInfoBgPaint.setAlpha(220);
        canvas.drawRect(0, 0, headerBounds.right, headerBounds.top, headerInfoBgPaint);
        canvas.drawRect(0, headerBounds.bottom, headerBounds.right, height, headerInfoBgPaint);

        if (infoTextAlpha > 0) {
            headerInfoTitlePaint.setAlpha(infoTextAlpha);
            headerInfoTextPaint.setAlpha(infoTextAlpha);
            Rect bounds = new Rect();
            int y = headerBounds.top + boxPadding;

            if (headerInfoTitlePaint != null) {
                headerInfoTitlePaint.getTextBounds(infoTextTitle, 0, infoTextTitle.length(), bounds);
                y += bounds.height();
                canvas.drawText(infoTextTitle, 0, infoTextTitle.length(), boxPadding, y, headerInfoTitlePaint);
                y += titleSpacing;
            }

            String[] textArray = infoText.split("\n");

            textBounds(textArray, headerInfoTextPaint, bounds);

            drawText(canvas, textArray, boxPadding, y, bounds, headerInfoTextPaint);

            y += bounds.height() + titleSpacing*3;

            if (infoTextButton != null) {
                Resources res = getContext().getResources();

                headerInfoButtonTextPaint.getTextBounds(infoTextButton, 0, infoTextButton.length(), bounds);
                final int padding = Math.round(res.getDimension(R.dimen.buttonPaddingHorizontal));

                Drawable btnBg = res.getDrawable(R.drawable.btn_blue_bg_normal);
                Drawable btnIcon = res.getDrawable(R.drawable.btn_blue_icon_right_normal);

                // The button spans the panel width minus boxPadding on each side, and its height
                // is the text height plus twice the horizontal button padding.
                Rect blueRect = new Rect(boxPadding, y, infoWidth - boxPadding, y + bounds.height() + padding * 2);
                btnBg.setBounds(blueRect);
                btnBg.draw(canvas);
                // The baseline sits at the button top plus 9/10 of the text height, plus half of
                // the spare height, which roughly centers the glyphs vertically.
                canvas.drawText(infoTextButton, 0, infoTextButton.length(), blueRect.left + padding, blueRect.top + bounds.height() * 9 / 10 + (blueRect.height() - bounds.height()) / 2, headerInfoButtonTextPaint);
                final int iconHeight = Math.round(headerInfoButtonTextPaint.getTextSize());
                // The icon is as tall as the text size and keeps its aspect ratio: a 48x32
                // drawable with text size 24 becomes 36 px wide.
                final int iconWidth = Math.round(((float)btnIcon.getIntrinsicWidth()) / btnIcon.getIntrinsicHeight() * iconHeight);
                final int iconTop = blueRect.top + (blueRect.height() - iconHeight) / 2;
                btnIcon.setBounds(blueRect.right - padding - iconWidth, iconTop, blueRect.right - padding, iconTop + iconHeight);
                btnIcon.draw(canvas);
                
                // Index 0 makes the button win over the order circles added in
                // prepareResultInfoData. Clearing the callback stops later frames from adding the
                // same hit area again.
                if (infoTextButtonCallback != null) {
                    hitAreas.add(0, new RectangleHitArea(blueRect, infoTextButtonCallback, "infoButton"));
                    infoTextButtonCallback = null;
                }
            }
        }
    }

    /**
     * Draws the numbered order circles with their bubble trails in junction projection, then the
     * detail boxes, whose coordinates are already in pixels.
     */
    private void drawVehiclesResultInfo(Canvas canvas) {
        if (vehicleOrderDetailInfos != null) {
            final int startPixelCoords[] = new int[2];
            final int centerPixelCoords[] = new int[2];
            final Rect textBounds = new Rect();
            final Resources res = getContext().getResources();

            final float shadowRadius = res.getDimension(R.dimen.resultOrderShadowRadius);
            final float shadowX = res.getDimension(R.dimen.resultOrderShadowX);
            final float shadowY = res.getDimension(R.dimen.resultOrderShadowY);
            final int shadowColor = res.getColor(R.color.result_box_shadow);

            for (VehicleOrderInfo v : vehicleOrderInfos) {
                VehicleOrderDetailInfo vodi = getVehicleOrderDetailInfo(v.vehicle);
                // A circle is skipped while its vehicle's detail box is fully shown; otherwise it
                // fades against the box. With vehicleOrderInfoAlpha 1 and box alpha 0.3, alpha is
                // 0.7, so the bubble alpha is 140 and the number's alpha is 178.
                if (vodi != null && vodi.alpha >= 0.9999) {
                    // detail info is fully shown instead
                } else {
                    final float alpha;
                    if (vodi == null)
                        alpha = vehicleOrderInfoAlpha;
                    else
                        alpha = vehicleOrderInfoAlpha * (1 - vodi.alpha);

                    int bubbleAlpha = (int)(200 * alpha);
                    resultBoxBgPaint.setAlpha(bubbleAlpha);
                    // The shadow color keeps its RGB and scales its own alpha by the same factor,
                    // so the shadow fades along with the bubble.
                    resultBoxBgPaint.setShadowLayer(shadowRadius, shadowX, shadowY, Color.argb(Math.round(Color.alpha(shadowColor) * alpha), Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
                    resultBoxFgPaint.setAlpha((int) (255 * alpha));

                    projection.toPixels(v.start.x, v.start.y, startPixelCoords);
                    projection.toPixels(v.center.x, v.center.y, centerPixelCoords);
                    // The trail stops this far short of the circle center: for resultOrderBoxSize
                    // 40 it is 40 + 2 + 10 = 52 px, a little beyond the circle's 40 px radius.
                    int endOffset = Math.round(resultOrderBoxSize + resultOrderBoxSize/20f + resultOrderBoxSize/4f);
                    int bubblesCount = 2;
                    renderBubblePath(canvas, startPixelCoords[0], startPixelCoords[1], centerPixelCoords[0], centerPixelCoords[1], bubblesCount, endOffset, resultOrderBoxSize / 6, resultOrderBoxSize / 4, null);
                    // order circle
                    canvas.drawCircle(centerPixelCoords[0], centerPixelCoords[1], resultOrderBoxSize, resultBoxBgPaint);

                    resultBoxFgPaint.getTextBounds(v.order, 0, v.order.length(), textBounds);

                    // The number is shifted left by half its width, or by its full width when it
                    // is "1"; its baseline is half its height below the center.
                    canvas.drawText(v.order, centerPixelCoords[0] - textBounds.width() / ("1".equals(v.order) ? 1 : 2), centerPixelCoords[1] + textBounds.height() / 2, resultBoxFgPaint);
                }
            }

            if (vehicleOrderDetailInfos != null) {
                // Each rule row holds two lines of result text plus two lineSpace gaps. The
                // vehicle icon is limited to that row height or the configured vehicle width,
                // whichever is smaller.
                int lineHeight = Math.round(res.getDimension(R.dimen.resultTextSize)*2) + lineSpace * 2;
                int imageSize = Math.round(res.getDimension(R.dimen.resultVehicleWidth));
                int padding = Math.round(res.getDimension(R.dimen.detailInfoPadding));
                int vehicleSize = Math.min(lineHeight, imageSize);
                Rect renderVehicleBoundary = new Rect();

                for (VehicleOrderDetailInfo v : vehicleOrderDetailInfos) {
                    if (v.alpha <= 0.0001)
                        continue;

                    detailInfoFgPaint.setAlpha((int) (v.alpha * 200));
                    resultBoxBgPaint.setAlpha((int) (v.alpha * 200));
                    resultBoxBgPaint.setShadowLayer(shadowRadius, shadowX, shadowY,
                            Color.argb(Math.round(Color.alpha(shadowColor) * v.alpha), Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor) ));

                    int bubblesCount = 2;
                    int sourceCircleSize = Math.round(resultOrderBoxSize/20f + resultOrderBoxSize/4f);
                    // Detail-box trails run from the label start to the box edge chosen in
                    // showVehicleDetailInfo. Passing the box as excludeRect stops the trail at the
                    // first bubble that lies wholly inside the box.
                    renderBubblePath(canvas, Math.round((float) v.start.x), Math.round((float) v.start.y), Math.round((float) v.end.x), Math.round((float) v.end.y), bubblesCount, sourceCircleSize, resultOrderBoxSize / 6, resultOrderBoxSize / 4, v.boundary);

                    canvas.drawRect(v.boundary, resultBoxBgPaint);

                    int textY = v.boundary.top + padding;

                    // A null rule list draws the no-waiting text in place of any vehicle rows.
                    if (v.ruleInfos == null) {
                        final String text = getContext().getString(R.string.no_wating);
                        String[] textArray = text.split("\n");

                        textBounds(textArray, detailInfoFgPaint, textBounds);

                        drawText(canvas, textArray, v.boundary.left + imageSize + padding * 2, textY, textBounds, detailInfoFgPaint);
                    } else {
                        // With more than MAX_DETAIL_INFO_ROWS rules, two full rows are shown, then
                        // a compact row. For 5 rules, rows 0 and 1 are drawn in full, icons for
                        // rules 2 and 3 follow in the compact row, and the others text stands for
                        // the rest.
                        int show;
                        if (v.ruleInfos.size() > MAX_DETAIL_INFO_ROWS)
                            show = MAX_DETAIL_INFO_ROWS - 1;
                        else
                            show = v.ruleInfos.size();

                        for (int i = 0; i < show; i++) {
                            JunctionResult.RuleInfo ri = v.ruleInfos.get(i);
                            VehicleRenderer vehicleRenderer = RendererFactory.getInstance().getVehicleRenderer(getContext(), ri.getVehicleWithPrecedence());
                            vehicleRenderer.drawInfo(canvas, v.boundary.left + padding, textY, vehicleSize, renderVehicleBoundary, detailInfoFgPaint);

                            String[] textArray = Common.renderRuleName(getContext(), ri.getRule()).split("\n");

                            textBounds(textArray, detailInfoFgPaint, textBounds);
                            drawText(canvas, textArray, v.boundary.left + imageSize + padding * 2, textY - padding, textBounds, detailInfoFgPaint);

                            textY += lineHeight;
                        }
                        if (v.ruleInfos.size() > MAX_DETAIL_INFO_ROWS) {
                            int x = v.boundary.left + padding;

                            for (int i = show; i < show + MAX_DETAIL_INFO_ROWS - 1 && i < v.ruleInfos.size(); i++) {
                                JunctionResult.RuleInfo ri = v.ruleInfos.get(i);
                                VehicleRenderer vehicleRenderer = RendererFactory.getInstance().getVehicleRenderer(getContext(), ri.getVehicleWithPrecedence());
                                vehicleRenderer.drawInfo(canvas, x, textY, vehicleSize, renderVehicleBoundary, detailInfoFgPaint);
                                // renderVehicleBoundary is filled by drawInfo, so each icon starts
                                // right after the previous one's width plus padding.
                                x += renderVehicleBoundary.width() + padding;
                            }


                            final String text = getContext().getString(R.string.rule_others);
                            String[] textArray = text.split("\n");

                            textBounds(textArray, detailInfoFgPaint, textBounds);

                            drawText(canvas, textArray, padding * 2 + x, textY - padding, textBounds, detailInfoFgPaint);

                        }

                    }
                }
            }
        }
    }

    /**
     * Places bubblesCount circles evenly from the start to a point sourceCircleSize short of the
     * end, with radii growing from min to max. Start (0,0), end (100,0), sourceCircleSize 52,
     * radii 6 to 10 and two bubbles give a ratio of 0.48, so the circles are at (0,0) r6 and
     * (48,0) r10. Nothing is drawn when the two points are closer than min + max.
     */
    private void renderBubblePath(Canvas canvas, int startX, int startY, int endX, int endY, int bubblesCount, int sourceCircleSize, int minCircleSize, int maxCircleSize, Rect excludeRect) {
        float distance = (float) PhysicsTool.distance(startX, startY, endX, endY);
        if (distance < maxCircleSize + minCircleSize)
            return;
    
        float distRatio = (distance - sourceCircleSize) / distance;
        int fullEndX = Math.round(startX + (endX-startX) * distRatio);
        int fullEndY = Math.round(startY + (endY-startY) * distRatio);
    
        for (int i = 0; i < bubblesCount; i++) {
            float partRatio = (float) i / (bubblesCount-1);
            int x = Math.round(startX + (fullEndX-startX) * partRatio);
            int y = Math.round(startY + (fullEndY-startY) * partRatio);
            int circleRadius = Math.round(minCircleSize + (maxCircleSize - minCircleSize) * partRatio);
            // Rect.contains with four values is true when the bubble's bounding square lies wholly
            // inside the box. Later bubbles are closer to the end, so drawing stops at the first
            // one that does.
            if (excludeRect != null && excludeRect.contains(x - circleRadius, y - circleRadius, x + circleRadius, y + circleRadius))
                break;

            canvas.drawCircle(x, y, circleRadius, resultBoxBgPaint);
        }
    }

    /**
     * Lays out the panel: the points box at the top, the level box at the bottom, and the timer
     * box just above it. The space between them becomes headerBounds, which gets the background
     * bitmap and up to three bonus rows. It also schedules the next bonus animation.
     */
    private void drawPointsAndBonuses(Canvas canvas, Rect headerBounds) {
        int y = 0;
        final Rect bounds = new Rect();
        final String points = Integer.toString(gameContext.getPoints());

        pointsValuePaint.getTextBounds(points, 0, points.length(), bounds);
        int h = bounds.height() + boxPaddingVertical * 2;
        canvas.drawRect(0, y, infoWidth, h, pointsBgPaint);
        canvas.drawText(points, infoWidth-boxPadding-bounds.width(), y+boxPaddingVertical+bounds.height(), pointsValuePaint);
        pointsTextPaint.getTextBounds("A", 0, 1, bounds);
        textBounds(lblPoints, pointsTextPaint, bounds);

        // Centers the points label block vertically within the points box.
        drawText(canvas, lblPoints, boxPadding, (h - bounds.height())/2, bounds, pointsTextPaint);

        y += h;
        
        final Rect bonusesRect = new Rect();
        final int bandTop = y;
        final String round = Integer.toString(gameContext.getRound());
        levelValuePaint.getTextBounds(round, 0, round.length(), bounds);
        h = bounds.height() + boxPaddingVertical * 2;
        y = height-h;
        canvas.drawRect(0, y, infoWidth, height, bonusBgPaint);
        levelLabelPaint.getTextBounds(lblLevel, 0, lblLevel.length(), bonusesRect);
        canvas.drawText(round, infoWidth-bounds.width()-boxPadding*3, y+boxPaddingVertical+bounds.height(), levelValuePaint);
        canvas.drawText(lblLevel, boxPadding, y+boxPaddingVertical+bonusesRect.height(), levelLabelPaint);

        final String time = timerFormat.format(gameContext.getRoundRemainingTime()) + lblSeconds;
        // The timer column is sized with the formatted 10 plus the unit, so its width stays fixed
        // while the digits count down.
        final String timeSizer = timerFormat.format(10) + lblSeconds;
        textBounds(lblTime, timerLabelPaint, bonusesRect);
        timerValuePaint.getTextBounds(timeSizer, 0, timeSizer.length(), bounds);

        final int timerTextWidth = Math.max(bounds.width(), bonusesRect.width());
        // The timer box holds the label block and the value line, separated and surrounded by
        // three vertical paddings.
        h = boxPaddingVertical * 3 + bounds.height() + bonusesRect.height();
        y -= h;
        canvas.drawRect(0, y, infoWidth, y+h, pointsBgPaint);
        drawText(canvas, lblTime, boxPadding, y+boxPaddingVertical, bonusesRect, timerLabelPaint);
        canvas.drawText(time, boxPadding+timerTextWidth-bounds.width(), y+h-boxPaddingVertical, timerValuePaint);

        CounterRenderer counterRenderer = RendererFactory.getInstance().getCounterRenderer(getContext());
        // The counter is as large as the box's inner height or the width left beside the timer
        // text allows, whichever is smaller, and is centered in that leftover width.
        final int counterSize = Math.min(h - boxPaddingVertical * 2, infoWidth - timerTextWidth - boxPadding * 3);

        // Percentage of the round time left, rounded: 4.5 s of a 10 s limit gives 45.
        counterRenderer.draw(canvas, (infoWidth-timerTextWidth-boxPadding*3-counterSize)/2+boxPadding*2+timerTextWidth, y+boxPaddingVertical, counterSize, Math.round(100f*(float)gameContext.getRoundRemainingTime()/gameContext.getTimeLimit()));

        final int bandBottom = y;

        headerBounds.set(0, bandTop, infoWidth, bandBottom);

        // The band background is decoded and scaled to the band size on the first draw, then
        // reused on every later frame.
        if (bmpInfoBg == null) {
            final Bitmap bitmapOrig = BitmapFactory.decodeResource(getResources(), R.drawable.info_bg);
            bmpInfoBg = Bitmap.createScaledBitmap(bitmapOrig, infoWidth, bandBottom - bandTop, true);
            bitmapOrig.recycle();
        }
        canvas.drawBitmap(bmpInfoBg, 0, bandTop, null);

        final List<Bonus> bonusQueue = gameContext.getBonusQueue();
        final GameContext.State state = gameContext.getState();

        // Bonus rows are not drawn in the final failure states. The clip keeps rows that are
        // sliding out from spilling over the points box or the timer box.
        if (state != GameContext.State.FAIL_PASS && state != GameContext.State.FAIL_CRASH && state != GameContext.State.FAIL_TIMEOUT && state != GameContext.State.FAIL_PASS_REPLY) {
            canvas.save();
            canvas.clipRect(0, bandTop, infoWidth, bandBottom);
    
            // we have some bonuses to draw
            int i = 0;
            // During removal the rows start above the band by the animated offset, so the head row
            // slides out upward while the others move up into place.
            y = bandTop + bonusesVerticalOffset; //... animation offset
            int showCount = 3;
            bonusTextPaint.getTextBounds("A", 0, 1, bonusesRect);
            failBonusHitArea = null;

            for(Bonus bonus : bonusQueue) {
                i++;
                if (i > showCount)
                    break;

                final String desc = Common.renderBonusType(getContext(), bonus);

                final int bonusPoints = bonus.getUncountedPoints();

                String strPts;
                if (bonusPoints == 0)
                    strPts = "0";
                else
                    strPts = bonusPointFormat.format(bonusPoints);

                bonusValuePaint.getTextBounds(strPts, 0, strPts.length(), bounds);
                h = bounds.height() + boxPaddingVertical * 2;

                final Rect bonusRect = new Rect(0, y, infoWidth, y + h);

                // The row background is chosen by the sign of the bonus's total points, not by the
                // points still left to count.
                canvas.drawRect(bonusRect, bonus.getPoints() >= 0 ? bonusBgPaint : negBonusBgPaint);
                // The first row's height is stored as the slide distance for the removal
                // animation; the other rows get a separator line along their top edge.
                if (i == 1) {
                    bonusesSlotHeight = h;
                } else {
                    canvas.drawLine(0, y, infoWidth, y, paintBonusSeparator);
                }

                // A fully counted FAIL bonus at the head of the queue shows the fail bonus message
                // instead of its points. The text alpha blinks between 127 and 255 through
                // failBonusTextAlpha, and the row becomes the undo touch target.
                if (bonus.getType() == Bonus.Type.FAIL && bonus.isAllPointsCounted() && i == 1) {
                    bonusValuePaint.setAlpha(failBonusTextAlpha < 0 ? 255 : Math.round(127 + 128 * failBonusTextAlpha));
                    canvas.drawText(getContext().getString(R.string.fail_bonus_info), boxPadding, y+boxPaddingVertical+bounds.height(), bonusValuePaint);
                    failBonusHitArea = bonusRect;
                } else {
                    if (!ValueTool.isEmpty(desc))
                        canvas.drawText(desc, boxPadding, y+(h-bonusesRect.height())/2+bonusesRect.height(), bonusTextPaint);
                    bonusValuePaint.setAlpha(255);
                    canvas.drawText(strPts, infoWidth-boxPadding-bounds.width(), y+boxPaddingVertical+bounds.height(), bonusValuePaint);
                }

                y += h;
            }
    
            canvas.restore();
        }
        
        // The start is posted to the handler instead of run inside the draw. Several frames may
        // post before the first post runs, so startBonusAnimation checks bonusAnimator again.
        if (bonusAnimator == null && !bonusQueue.isEmpty()) {
            // time to start animation...
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startBonusAnimation();
                }
            });
        }
    }


    /**
     * Counts the head bonus into the score over |points| * 100 ms (7 points take 700 ms), then
     * slides its row up over 230 ms and removes it. A FAIL bonus first blinks for
     * FAIL_BONUS_REMOVE_TIMEOUT seconds. The tag set on that sequence lets a vehicle tap cancel
     * it.
     */
    private void startBonusAnimation() {
        synchronized (GameView.LOCK) {
            if (bonusAnimator != null || gameContext == null)
                return;
            final Bonus bonus = gameContext.getBonusQueue().get(0);
            final int points = bonus.getUncountedPoints();
    
            ValueAnimator animator = ValueAnimator.ofInt(0, points);
            animator.setDuration(Math.abs(points) * 100);
            animator.addListener(buildAnimationEndListener(new AnimationEndListener() {
                public void onAnimationCancel(Animator animation) {
                }
    
                @Override
                public void onAnimationEnd(Animator animation) {
                    synchronized (GameView.LOCK) {
                        // Counts whatever the update listener has not yet transferred, so the
                        // bonus ends with nothing left to count even if the last frame missed the
                        // final value.
                        gameContext.countBonusQueuePoint(bonus.getUncountedPoints());

                        ValueAnimator bonusRemoveAnimator = ValueAnimator.ofInt(0, -bonusesSlotHeight);
                        bonusRemoveAnimator.setDuration(230);
                        bonusRemoveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                synchronized (GameView.LOCK) {
                                    bonusesVerticalOffset = (Integer) animation.getAnimatedValue();
                                }
                            }
                        });
                        bonusRemoveAnimator.addListener(buildAnimationEndListener(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                synchronized (GameView.LOCK) {
                                    gameContext.removeEmptyBonus();
                                    bonusesVerticalOffset = 0;
                                    bonusAnimator = null;
                                }
                            }
        
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // Cancelling the slide still removes the bonus and resets the
                                // offset and bonusAnimator, so the next bonus can start.
                                onAnimationEnd(animation);
                            }
                        }));
    
                        if (bonus.getType() == Bonus.Type.FAIL) {
                            // The first fail bonus of the round copies the current score into the
                            // saved context, so an undo restores the earlier round with the points
                            // as they stand once the fail bonus is counted.
                            if (!previousGameContextPointsModified && previousGameContext != null) {
                                previousGameContext.setPoints(gameContext.getPoints());
                                previousGameContextPointsModified = true;
                            }
                            // The value runs to 256 * 14 over 20 s. Taken modulo 512, it rises and
                            // falls seven times, giving a triangle wave from 0 to 1: 300 gives
                            // (512 - 300) / 255, about 0.83.
                            ValueAnimator failBonusAnimator = ValueAnimator.ofInt(0, 256 * 14);
                            failBonusAnimator.setDuration(FAIL_BONUS_REMOVE_TIMEOUT * 1000);
    
                            failBonusAnimator.setInterpolator(linearInterpolator);
                            failBonusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int value = (Integer) animation.getAnimatedValue() % 512;
        
                                    failBonusTextAlpha = (value < 256 ? value : 512 - value) / 255f;
                                }
                            });
                            failBonusAnimator.addListener(buildPureAnimationEndListener(new PureAnimationEndListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    failBonusTextAlpha = -1;
                                }
                            }));
    
                            AnimatorSet failAnimatorSet = new AnimatorSet();
                            failAnimatorSet.playSequentially(failBonusAnimator, bonusRemoveAnimator);
                            // onTouch compares this tag to decide whether a vehicle tap should
                            // cancel the running bonus animator.
                            failAnimatorSet.setTag("myska"); //this is used at onTouch
                            bonusAnimator = failAnimatorSet;
                        } else {
                            bonusAnimator = bonusRemoveAnimator;
                        }
                        startAnimator(bonusAnimator);
                    }
                }
            }));
    
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Only the change since the last update is counted, and only in the direction of
                // the bonus's sign. For 5 points, update values 3 and then 5 add 3 and then 2.
                int countedPoints = 0;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer)animation.getAnimatedValue();
                    if (bonus.getPoints() > 0 && value > countedPoints || bonus.getPoints() < 0 && value < countedPoints) {
                        gameContext.countBonusQueuePoint(value - countedPoints);
    
                        countedPoints = value;
                    }
                }
            });
            bonusAnimator = animator;
            startAnimator(bonusAnimator);
        }
    }


    /**
     * Debug overlay. FPS is the number of frame timestamps kept from the last second divided by
     * the time since the oldest one: 30 stamps over 980 ms give about 30.6.
     */
    private void drawDbg(Canvas canvas) {
        final long now = System.currentTimeMillis();
        final long lastTime = now-1000;
        fpsQueue.add(now);
        while (fpsQueue.peek() < lastTime) {
            fpsQueue.poll();
        }

        float fps = 0;
        if (fpsQueue.size() > 2) {
            fps = 1000f * fpsQueue.size() / (now - fpsQueue.peek());
        }

        if (dbgPaint == null) {
            dbgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dbgPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getContext().getResources().getDisplayMetrics()));
            dbgPaint.setColor(Color.WHITE);
        }

        canvas.drawText(String.format("FPS: %.1f, t: %.1f, r: %d, p: %d, %s", fps, gameContext.getRoundRemainingTime(), gameContext.getRound(), gameContext.getTotalPoints(), gameContext.getState()), 0, dbgPaint.getTextSize(), dbgPaint);

        final Junction junction = gameContext.getJunction();

        canvas.drawText(String.format("dif: %d, broadway: %s, tram: %s", gameContext.getDifficulty(), junction.hasBroadway() ? junction.getBroadway()[0] + "->" + junction.getBroadway()[1] : "no", junction.getTram()), 0, dbgPaint.getTextSize() * 2, dbgPaint);
    }


    /**
     * Registers the animator under LOCK but starts it outside the lock, then wakes the render
     * thread. While animations are suspended the animator is neither registered nor started.
     */
    private void startAnimator(Animator animation) {
        synchronized (GameView.LOCK) {
            if (animationsSuspended)
                return;

            animatorSet.add(animation);
        }
        animation.start();
        invalidate();
    }


    /**
     * Leaves the set alone while cancelAnimations is iterating it.
     */
    private void removeAnimation(Animator animation) {
        synchronized (GameView.LOCK) {
            if (!animationsSuspended)
                animatorSet.remove(animation);
        }
    }


    /**
     * Drops animators that are no longer running. It then reports true if any remain, or if the
     * game is unpaused in a state that keeps changing without animators: ANSWER (timer),
     * FAIL_CRASH, FAIL_PASS or FAIL_PASS_REPLY.
     */
    public boolean isAnimating() {
        synchronized (GameView.LOCK) {
            if (gameContext == null || animationsSuspended)
                return false;
            for (Iterator<Animator> i = animatorSet.iterator(); i.hasNext(); ) {
                Animator a = i.next();
                if (!a.isRunning())
                    i.remove();
            }

            GameContext.State state = gameContext.getState();
            if (!animatorSet.isEmpty())
                return true;
            else
                return !gameContext.isPaused() && (state == GameContext.State.ANSWER || state == GameContext.State.FAIL_CRASH || state == GameContext.State.FAIL_PASS || state == GameContext.State.FAIL_PASS_REPLY);
        }
    }


    /**
     * Accepts a context only while none is set; a second call without stop logs an error and is
     * ignored. It resets the per-game view state, then forces setState to the context's current
     * state so a restored game takes up where it was.
     */
    public void init(GameContext context) {
        synchronized (GameView.LOCK) {
            Common.logI(TAG, "init called");

            if (gameContext != null) {
                Common.logE(TAG, "gameContext is already set", null);
                return;
            }

            gameContext = context;
            replyAnimationDisabled = false;
            maximalJunctionRotation = gameContext.getConfig().getMaximalJunctionRotation();
            bonusAnimator = null;
            outgoingAnimatedVehicles.clear();
            bonusesVerticalOffset = 0;
            
            roundStartInitialization();

            // Forcing re-runs the state's setup even though the context already holds this state.
            // For ANSWER this restarts the outgoing chain, or resets positions when paused.
            setState(gameContext.getState(), true);
        }
    }


    /**
     * After stop, onDraw and onTouch do nothing until init supplies a new context. The context is
     * paused before being released.
     */
    public void stop() {
        synchronized (GameView.LOCK) {
            Common.logI(TAG, "stop called");
            if (renderThread != null && renderThread.isAlive()) {
                renderThread.stopRunning();
            }
            cancelAnimations();

            gameContext.pause();
            gameContext = null;
        }
    }


    /**
     * Drops the projection and caches the round's JunctionResult, whose removeNext calls use up
     * the expected order as vehicles leave. It also rearms the three countdown sounds.
     */
    private void roundStartInitialization() {
        synchronized (GameView.LOCK) {
            projection = null;

            junctionResult = gameContext.getJunctionResult();

            if (!gameContext.isPaused())
                SoundTool.getInstance().playRoundStart();

            Arrays.fill(countDownPlayedInfo, false);
        }
    }


    /**
     * Moves every vehicle from the first to the second point of its incoming border path, facing
     * its entry heading, while the playfield fades in from black. All parts run together with a
     * decelerating interpolator over the configured duration. When they end or are cancelled, each
     * arrival spot is saved as the vehicle's ghost and the state becomes ANSWER.
     */
    private void startVehiclesIncomingAnimations() {
        final Junction junction = gameContext.getJunction();
        
        final List<Animator> animations = new ArrayList<Animator>();

        Config config = gameContext.getConfig();

        for (final Vehicle vehicle: junction.getVehicles()) {

            final Point[] borderPath = config.getVehicleBorderPath(vehicle.getIncomingPosition(), junction.getPathType(vehicle.getIncomingPosition(), vehicle), Config.PathDirection.IN);
            ValueAnimator valueAnimator = ValueAnimator.ofObject(borderPath[0], borderPath[1], new PointEvaluator());

            VehiclePosition vp = new VehiclePosition();
            vp.rotation = getIncomingCarRotation(vehicle.getIncomingPosition());
            vehicle.setVehiclePosition(vp); //rotation
            // Clearing the ghost keeps onDraw from showing a ghost left over from the previous
            // round.
            vehicle.setGhostPosition(null); //potential leftover
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    vehicle.getVehiclePosition().mainPoint = (Point) animation.getAnimatedValue();
                }
            });
            animations.add(valueAnimator);
        }

        // Set to 0 at once so frames drawn before the fade animator's first update are already
        // black.
        fadeAlpha = 0;

        animations.add(getFadeInAnimation(null));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animations);

        decelerateInterpolator = new DecelerateInterpolator();
        animatorSet.setInterpolator(decelerateInterpolator);
        animatorSet.setDuration(config.getCarIncomingDuration());
        animatorSet.addListener(buildAnimationEndListener(new AnimationEndListener() {
            public void onAnimationCancel(Animator animation) {
                for (Vehicle vehicle : junction.getVehicles()) {
                    // The ghost is a copy of the arrival position, so moving the vehicle later
                    // does not move its ghost.
                    vehicle.setGhostPosition(new VehiclePosition(vehicle.getVehiclePosition()));
                }
                setState(GameContext.State.ANSWER);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                synchronized (GameView.LOCK) {
                    for (Vehicle vehicle : junction.getVehicles()) {
                        vehicle.setGhostPosition(new VehiclePosition(vehicle.getVehiclePosition()));
                    }
                    setState(GameContext.State.ANSWER);
                }
            }
        }));

        startAnimator(animatorSet);
    }


    /**
     * Starts from the current alpha, so reversing a fade part-way continues from where it is
     * rather than jumping.
     */
    private Animator getOrderInfoFadeAnimation(Animator.AnimatorListener listener, boolean fadeIn) {
        ValueAnimator animator;
        if (fadeIn) {
            animator = ValueAnimator.ofFloat(vehicleOrderInfoAlpha, 1);
        } else {
            animator = ValueAnimator.ofFloat(vehicleOrderInfoAlpha, 0);
        }
        linearInterpolator = new LinearInterpolator();
        animator.setInterpolator(linearInterpolator);
        animator.setDuration(gameContext.getConfig().getFadeDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                vehicleOrderInfoAlpha = (Float) animation.getAnimatedValue();
            }
        });
        animator.addListener(listener);
        return animator;
    }


    /**
     * A fade-in adds the box's hit area only when it ends, so the box can be tapped to close only
     * once it is fully shown. A fade-out, when it ends, removes both the box and its hit area.
     */
    private Animator getOrderDetailInfoFadeAnimation(final VehicleOrderDetailInfo vehicleOrderDetailInfo, final boolean fadeIn) {
        ValueAnimator animator;
        if (fadeIn) {
            animator = ValueAnimator.ofFloat(vehicleOrderDetailInfo.alpha, 1);
        } else {
            animator = ValueAnimator.ofFloat(vehicleOrderDetailInfo.alpha, 0);
        }
        linearInterpolator = new LinearInterpolator();
        animator.setInterpolator(linearInterpolator);
        animator.setDuration(gameContext.getConfig().getFadeDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                vehicleOrderDetailInfo.alpha = (Float) animation.getAnimatedValue();
            }
        });
        animator.addListener(buildAnimationEndListener(new AnimationEndListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                synchronized (GameView.LOCK) {
                    if (fadeIn) {
                        hitAreas.add(vehicleOrderDetailInfo.hitArea);
                    } else {
                        if (vehicleOrderDetailInfos != null)
                            vehicleOrderDetailInfos.remove(vehicleOrderDetailInfo);
                        hitAreas.remove(vehicleOrderDetailInfo.hitArea);
                    }
                }
            }
        }));

        return animator;
    }


    /**
     * Drives fadeAlpha from 0 to 255 over the configured fade time, revealing the playfield.
     */
    private Animator getFadeInAnimation(Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(0, 255);
        linearInterpolator = new LinearInterpolator();
        animator.setInterpolator(linearInterpolator);
        animator.setDuration(gameContext.getConfig().getFadeDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                fadeAlpha = (Integer) animation.getAnimatedValue();
            }
        });
        animator.addListener(listener);
        return animator;
    }


    /**
     * Drives fadeAlpha from 255 to 0, darkening the playfield to black; the callers chain the next
     * state change onto its end.
     */
    private Animator getFadeOutAnimation(Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(255, 0);
        linearInterpolator = new LinearInterpolator();
        animator.setInterpolator(linearInterpolator);
        animator.setDuration(gameContext.getConfig().getFadeDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                fadeAlpha = (Integer) animation.getAnimatedValue();
            }
        });
        animator.addListener(listener);
        return animator;
    }


    @Override
    public void invalidate() {
        synchronized (GameView.LOCK) {
            if (renderThread != null && renderThread.isAlive())
                renderThread.invalidate();
        }
    }


    /**
     * Undoes the junction rotation around the surface center, then maps pixels back to junction
     * coordinates. Without a projection it returns (0,0).
     */
    private Point screenToJunctionPosition(float screenX, float screenY) {
        // Calculate vehicle coordinates in current junction orientation
        Point screenPosition;
        if (projection == null) {
            screenPosition = new Point(0, 0);
        } else {

            screenPosition = new Point(screenX, screenY);

            // Undo the junction rotation
            PhysicsTool.rotatePoint(screenPosition, new Point(width / 2, height / 2), -gameContext.getJunctionRotation());

            // Project pixels to junction coordinates
            double[] jPoint = new double[2];
            projection.fromPixels((int) Math.round(screenPosition.x), (int) Math.round(screenPosition.y), jPoint);

            screenPosition = new Point(jPoint[0], jPoint[1]);
        }
        return screenPosition;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        synchronized (GameView.LOCK) {
            if (gameContext == null)
                return false;
            final long now = System.currentTimeMillis();
            // Touches less than 200 ms after the last handled one are ignored and reported as not
            // handled.
            if (now - lastVehicleTouch < 200)
                return false; //too often touch is causing problems
            lastVehicleTouch = now;

            Common.logD(TAG, "onTouch");
            if (gameContext.isPaused()) {
                // A touch while paused fades to black and resumes when the fade ends; resume then
                // fades back in.
                startAnimator(getFadeOutAnimation(buildPureAnimationEndListener(new PureAnimationEndListener() {
                    public void onAnimationEnd(Animator animation) {
                        resume();
                    }
                })));
                return true;
            }

            final GameContext.State state = gameContext.getState();
            Common.logD(TAG, "onTouch, state = " + state);

            switch (state) {
                case ANSWER:
                    Point touchPosition = screenToJunctionPosition(event.getX(), event.getY());
    
                    final Junction junction = gameContext.getJunction();
                    // The touch is converted to junction coordinates so findVehicle can test it
                    // against vehicle positions that are not rotated.
                    final Vehicle vehicle = junction.findVehicle(touchPosition);
                    Common.logD(TAG, "onTouch - ANSWER, vehicle = " + vehicle);

                    if (vehicle != null) {

                        // Follow-up work runs only when addOutgoingVehicle returns true for the
                        // tapped vehicle.
                        if (gameContext.addOutgoingVehicle(vehicle)) {
                            // fail bonus canceling...
                            if (bonusAnimator != null && "myska".equals(bonusAnimator.getTag())) {
                                bonusAnimator.cancel();
                                bonusAnimator = null;
                            }

                            // if there is just one vehicle left, add it to queue
                            // automatically
                            Set<Vehicle> remainingVehicles = gameContext.getRemainVehicles();
                            // When one vehicle is left after this tap, it is queued too. For
                            // example, with three vehicles the second tap also queues the third.
                            if (remainingVehicles.size() == 1) {
                                gameContext.addOutgoingVehicle(remainingVehicles.iterator().next());
                            }

                            // A new chain starts only when nothing is leaving; otherwise the
                            // running animations start the queued vehicles themselves.
                            if (outgoingAnimatedVehicles.isEmpty()) {
                                startVehiclesOutgoingAnimations(vehicle);
                            }
                        }
                        return true;
                    }
                    break;
                case FAIL_CRASH:
                case FAIL_TIMEOUT:
                case FAIL_PASS_REPLY:
                    // The first hit area containing the touch runs its callback and consumes the
                    // touch. A touch outside all of them fades out every shown detail box.
                    synchronized (GameView.LOCK) {
                        //... ORDER DETAIL INFO ...
                        for (HitArea ha: hitAreas) {
                            if (ha.checkHit(Math.round(event.getX()), Math.round(event.getY())))
                                return true;
                        }
                        
                        if (vehicleOrderDetailInfos != null)
                            for (VehicleOrderDetailInfo vehicleOrderDetailInfo: vehicleOrderDetailInfos) {
                                hideVehicleDetailInfo(vehicleOrderDetailInfo.vehicle);
                            }
                    }
                    break;
                 default:
                    //nothing to do;
            }

            // ANSWER reaches this switch only when no vehicle was hit. Tapping the blinking fail
            // bonus undoes the pass.
            switch (state) {
                case ANSWER:
                case ANSWER_FINISH:
                    synchronized (GameView.LOCK) {
                        // Cancels everything, restores the round saved before nextRound (keeping
                        // the current config), tells the listeners, clears the bonuses and moves
                        // to FAIL_PASS_REPLY_TRANSITION.
                        if (failBonusHitArea != null && failBonusHitArea.contains(Math.round(event.getX()), Math.round(event.getY()))) {
                            bonusAnimator = null;
                            // fail message dismiss (undo pass)
                            cancelAnimations();
                            if (previousGameContext != null) {
                                previousGameContext.setConfig(gameContext.getConfig());
                                gameContext = previousGameContext;
                                previousGameContext = null;
                                
                                //notify listeners
                                synchronized (listeners) {
                                    for (Listener l : listeners)
                                        l.onGameContextChanged(gameContext);
                                }
                            }
                            gameContext.clearBonusQueue();
                            setState(GameContext.State.FAIL_PASS_REPLY_TRANSITION);
                        }
                    }
                default:
                    //nothing to do
            }
    
            return false;
        }
    }

    /**
     * Fades the panel title and text out over 200 ms when a replay starts.
     */
    private Animator buildHeaderInfoFadeOutAnimator() {
        ValueAnimator headerInfoAnimator;
        headerInfoAnimator = ValueAnimator.ofInt(255, 0);
        headerInfoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                synchronized (GameView.LOCK) {
                    infoTextAlpha = (Integer) animation.getAnimatedValue();
                }
            }
        });
        headerInfoAnimator.setInterpolator(linearInterpolator);
        headerInfoAnimator.setDuration(200);
        return headerInfoAnimator;
    }


    /**
     * Resumes the context and fades in. In ANSWER or ANSWER_FINISH with nothing leaving, it
     * restarts the outgoing chain from the queue, and in ANSWER it restarts the timeout polling
     * that stopped while paused.
     */
    private void resume() {
        synchronized (GameView.LOCK) {
            gameContext.resume();
            startAnimator(getFadeInAnimation(null));

            final GameContext.State state = gameContext.getState();

            switch (state) {
                case ANSWER:
                case ANSWER_FINISH:
                    if (outgoingAnimatedVehicles.isEmpty())
                        startVehiclesOutgoingAnimations(gameContext.getNextOutgoingVehicle(outgoingAnimatedVehicles));
                    break;
                default:
                    //nothing to do
            }
            if (state == GameContext.State.ANSWER) {
                postDelayed(checkRoundTimeout, 10);
            }
        }
    }


    /**
     * Animates one leaving vehicle. When it is not the vehicle the JunctionResult expects next,
     * the tapped and the expected vehicles are simulated together, ending in a near miss or a
     * crash. Otherwise the expected vehicle is consumed and follows its path, and the next queued
     * vehicle starts at 40 % of this animation.
     */
    private void startVehiclesOutgoingAnimations(final Vehicle vehicle) {
        synchronized (GameView.LOCK) {
            // Null, gone or already moving vehicles are ignored, so a repeated start from several
            // chains cannot animate one vehicle twice.
            if (vehicle == null || vehicle.isGone() || outgoingAnimatedVehicles.contains(vehicle))
                return;

            outgoingAnimatedVehicles.add(vehicle);

            final Point[] points = computePath(vehicle);

            final double vehicleAcceleration = getVehicleAcceleration(vehicle);

            final Vehicle correctVehicle = junctionResult.getNext(vehicle);

            ValueAnimator animation;

            if (!correctVehicle.equals(vehicle)) {
                outgoingAnimatedVehicles.add(correctVehicle);
                setState(GameContext.State.ANSWER_FINISH);

                Point[] correctPoints = computePath(correctVehicle);

                // The simulation fills both arrays step by step; a null entry means that vehicle
                // has no position at that step.
                final int steps = gameContext.getConfig().getSimulSteps();

                final VehiclePosition[] positions1 = new VehiclePosition[steps];
                final VehiclePosition[] positions2 = new VehiclePosition[steps];

                final boolean ok = PhysicsTool.simulateVehicleMovements(points, vehicle.getWidth(), vehicle.getLength(), vehicleAcceleration, correctPoints, correctVehicle.getWidth(), correctVehicle.getLength(), getVehicleAcceleration(correctVehicle), steps, positions1, positions2);

                // The duration is the time of the last step that holds a position in either array,
                // found by scanning backwards. A duration of zero is treated as a failed
                // simulation and throws.
                float duration = 0;
                for (int i = steps-1; i >= 0; i--) {
                    if (positions1[i] != null) {
                        duration = (float) positions1[i].time;
                        break;
                    } else if (positions2[i] != null) {
                        duration = (float) positions2[i].time;
                        break;
                    }
                }

                if (duration == 0)
                    throw new IllegalStateException("duration computation failed");

                animation = ValueAnimator.ofFloat(0, duration);

                animation.setDuration((long) (1000 * duration));
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // idx only moves forward. Each update applies the first step whose time is at
                    // or past the animated time. The miss sound is armed only when the simulation
                    // reports no crash (ok). It plays once, when the vehicles' distance starts to
                    // grow or one of them has left.
                    int idx = 0;
                    double distance = Double.MAX_VALUE;
                    boolean playMissSound = ok;
                    
                    private void playSound() {
                        if (playMissSound) {
                            playMissSound = false;
                            SoundTool.getInstance().playMiss();
                        }
                    }

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        synchronized (GameView.LOCK) {
                            float current = (Float) animation.getAnimatedValue();
                            while (idx < steps) {
                                final VehiclePosition step1 = positions1[idx];
                                final VehiclePosition step2 = positions2[idx];
                                
                                if (step1 == null && step2 == null) {
                                    playSound();
                                    break;
                                }

                                if ((step1 == null ? step2 : step1).time >= current) {
                                    if (step1 != null && step2 != null) {
                                        double currentDistance = PhysicsTool.distance(step1.mainPoint, step2.mainPoint);
                                        if (currentDistance > distance) {
                                            playSound();
                                        }
                                        distance = currentDistance;
                                    } else {
                                        playSound();
                                    }
    
                                    if (step1 != null)
                                        vehicle.setVehiclePosition(step1);

                                    if (step2 != null)
                                        correctVehicle.setVehiclePosition(step2);
                                    break;
                                }
                                idx++;
                            }
                        }
                    }
                });
                animation.addListener(buildAnimationEndListener(new AnimationEndListener() {
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        synchronized (GameView.LOCK) {
                            // ok means no crash: the round ends as a pass failure. Otherwise the
                            // crash sound plays and the crash effect runs before the failure.
                            if (ok) {
                                wrongAnswerAnimationFinish(vehicle, correctVehicle, true);
                            } else {
                                SoundTool.getInstance().playCrash();
                                startCrashAnimation(vehicle, correctVehicle);
                            }
                        }
                    }
                }));
            } else {
                // Consumes this vehicle from the expected order, so the next getNext call compares
                // against the vehicle after it.
                junctionResult.removeNext(vehicle);

                float duration = (float) PhysicsTool.computeOutgoingDuration(points, vehicle.getLength(), vehicleAcceleration);

                animation = ValueAnimator.ofFloat(0, duration);

                animation.setDuration((long) (1000 * duration));
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    private boolean sendNextVehicle = true;
                    private boolean logged = false;
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        synchronized (GameView.LOCK) {
                            VehiclePosition vp = PhysicsTool.findOutgoingVehiclePosition(points, vehicle.getLength(), vehicleAcceleration, (Float) animation.getAnimatedValue());

                            vehicle.setVehiclePosition(vp);
                            
                            
                            if (animation.getFraction() >= 0.4 && animation.getFraction() < 0.6 && !logged) {
                                if (vp == null || same(vp.rotation, 90, 180, 270, 0)) {
                                    logged = true;
                                }
                            }
                            
                            // Keeps checking on each frame past 40 % until a next vehicle is
                            // queued, then starts it once.
                            if (sendNextVehicle && animation.getFraction() > NEXT_OUTGOING_ANIMATION_FACTOR) {
                                final Vehicle nextVehicle = gameContext.getNextOutgoingVehicle(vehicle);
                                if (nextVehicle != null) {
                                    sendNextVehicle = false;
                                    startVehiclesOutgoingAnimations(nextVehicle);
                                }
                            }
                        }
                    }
                });
                animation.addListener(buildAnimationEndListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        synchronized (GameView.LOCK) {
                            vehicle.setGone(true);

                            // The successor is looked up before this vehicle is removed from the
                            // outgoing queue, because the lookup is made relative to it.
                            Vehicle nextOut = gameContext.getNextOutgoingVehicle(vehicle);

                            outgoingAnimatedVehicles.remove(vehicle);
                            gameContext.removeOutgoingVehicle(vehicle);

                            // ROUND_FINISH is entered only from the answer states, so a failure
                            // transition already under way is not overridden. Otherwise the chain
                            // continues with the successor, which is a no-op when there is none.
                            if (gameContext.areAllVehiclesGone()) {
                                GameContext.State state = gameContext.getState();
                                if (state == GameContext.State.ANSWER_FINISH || state == GameContext.State.ANSWER) {
                                    setState(GameContext.State.ROUND_FINISH);
                                }
                            } else {
                                startVehiclesOutgoingAnimations(nextOut);
                            }
                            invalidateDelayed();
                        }
                    }
                }));
            }
            startAnimator(animation);
        }
    }


    /**
     * Intersects each boundary edge of one vehicle with each edge of the other; the loops begin
     * with the edge from corner 3 to corner 0. Hits are averaged as they come, so later ones weigh
     * more: points a, b, c give ((a+b)/2 + c)/2. Without any hit the effect is skipped and the
     * crash failure follows at once.
     */
    private void startCrashAnimation(final Vehicle v1, Vehicle v2) {
        final Point[] v1Borders = new Point[4];
        final Point[] v2Borders = new Point[4];

        PhysicsTool.computeVehicleBoundary(v1.getVehiclePosition(), v1.getWidth(), v1.getLength(), v1Borders);
        PhysicsTool.computeVehicleBoundary(v2.getVehiclePosition(), v2.getWidth(), v2.getLength(), v2Borders);

        Point collision = null;
        Point p1pr = v1Borders[0];
        for(int i = v1Borders.length-1; i >= 0; i--) {
            // per partes border lines:
            final Point p1 = v1Borders[i];
            Point p2pr = v2Borders[0];

            for(int j = v2Borders.length-1; j >= 0; j--) {
                final Point p2 = v2Borders[j];
                final Point crossPoint = PhysicsTool.computeLinesIntersection(p1, p1pr, p2, p2pr);
                if (crossPoint != null) {
                    if (collision == null)
                        collision = crossPoint;
                    else {
                        // average
                        collision.x = (collision.x + crossPoint.x) / 2.0;
                        collision.y = (collision.y + crossPoint.y) / 2.0;
                    }
                }
                p2pr = p2;
            }
            p1pr = p1;
        }

        if (collision == null) {
            // no collision point found? doesn't allow us to draw crash effect...
            // though it's quite nasty problem
            Common.logE(TAG, "can't find boundary intersection for " + v1 + " and " + v2, null);
            wrongAnswerAnimationFinish(v1, v2, false);
        } else {
            crashRendererInfo = new CrashRenderer.Info(collision.x, collision.y, 0, 0);
            ValueAnimator crashAnimator = ValueAnimator.ofFloat(0, 2);
            crashAnimator.setDuration(1100);
            crashAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    synchronized (GameView.LOCK) {
                        float v = (Float)animation.getAnimatedValue();
                        
                        crashRendererInfo.setZoom(v);
    
                        // The animated value runs from 0 to 2 over 1100 ms and is used as the
                        // zoom. The alpha rises to 255 by 1.0, holds until 1.1, then falls
                        // linearly to 0 at 2.0: at 1.55 it is about 128.
                        crashRendererInfo.setAlpha(v <= 1.1f ? Math.min(Math.round(v * 255), 255) : Math.round(255 - ((v - 1.1f) / (2.0f - 1.1f)) * 255));
                    }
                }
            });
            crashAnimator.addListener(buildAnimationEndListener(new AnimationEndListener() {
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    synchronized (GameView.LOCK) {
                        crashRendererInfo = null;
                        wrongAnswerAnimationFinish(v1, v2, false);
                    }
                }
            }));
            startAnimator(crashAnimator);
        }
    }

    /**
     * Marks both vehicles gone, takes them out of the moving set and starts the pass or crash
     * failure transition.
     */
    private void wrongAnswerAnimationFinish(final Vehicle v1, final Vehicle v2, final boolean pass) {
        v1.setGone(true);
        v2.setGone(true);
        gameContext.removeOutgoingVehicle(v1);
        outgoingAnimatedVehicles.remove(v1);
        outgoingAnimatedVehicles.remove(v2);
        setState(pass ? GameContext.State.FAIL_PASS_TRANSITION : GameContext.State.FAIL_CRASH_TRANSITION);
    }


    /**
     * True when rotation is within 0.0001 of any given value.
     */
    private boolean same(double rotation, double... values) {
        for(double value: values) {
            if (Math.abs(rotation-value) < 0.0001)
                return true;
        }
        return false;
    }


    /**
     * Joins points as "|x y" pieces, for example "|0.1 0.2|0.3 0.4".
     */
    private String pathToStr(Point[] path) {
        final StringBuilder builder = new StringBuilder();
        for(Point p : path) {
            builder.append("|").append(p.x).append(" ").append(p.y);
        }
        return builder.toString();
    }


    /**
     * Asks for a redraw 10 ms later through the view's message queue.
     */
    private void invalidateDelayed() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 10);        
    }


    private void setState(GameContext.State state) {
        setState(state, false);
    }


    /**
     * Does nothing when the state is unchanged, unless forced. Every real change clears the hit
     * areas and result overlays before the per-state setup runs. Each transition state fades to
     * black and then enters its final state with a fade-in, or starts the next round.
     */
    private void setState(GameContext.State state, boolean force) {
        synchronized (GameView.LOCK) {
            final GameContext.State prevState = gameContext.getState();
            if (prevState == state && !force)
                return;

            hitAreas.clear();
            vehicleOrderInfos = null;
            vehicleOrderDetailInfos = null;

            Common.logD(TAG, "setting new state " + state + ", prevState " + prevState);

            gameContext.setState(state);

            final Context context = getContext();

            switch (state) {
                case ANSWER:
                case ANSWER_FINISH:
                    // Timeout polling runs only in ANSWER, so in ANSWER_FINISH the clock no longer
                    // ends the round.
                    if (state == GameContext.State.ANSWER)
                        postDelayed(checkRoundTimeout, 10);
                    // Reached through init. A paused game puts the vehicles back at their entry
                    // points; otherwise the outgoing queue is restarted.
                    if (force) {
                        if (gameContext.isPaused()) {
                            //fix to neutral position
                            resetVehiclePositions(false);
                        } else {
                            startVehiclesOutgoingAnimations(gameContext.getNextOutgoingVehicle(outgoingAnimatedVehicles));
                        }
                    }

                    break;
                case FAIL_TIMEOUT:
                case FAIL_CRASH:
                    // Both end-of-game failures show the end panel with a replay button and the
                    // numbered order circles.
                    showInfoText(context.getString(R.string.game_end_title), context.getString(R.string.game_end_text), context.getString(R.string.game_end_button), getResultReplyCallback(state));
                    prepareResultInfoData();
                    break;
                case FAIL_PASS_REPLY:
                    showInfoText(context.getString(R.string.game_miss_title), context.getString(R.string.game_miss_text), context.getString(R.string.game_miss_button), getResultReplyCallback(state));
                    prepareResultInfoData();
                    break;
                case ROUND_STARTED:
                    startVehiclesIncomingAnimations();
                    break;
                case FAIL_PASS:
                    // FAIL_PASS puts every vehicle back at its entry point, gone ones included.
                    resetVehiclePositions(true);
                    break;
                case FAIL_TIMEOUT_TRANSITION:
                    // Unlike the crash and pass transitions, a cancelled timeout fade still moves
                    // on to FAIL_TIMEOUT.
                    startAnimator(getFadeOutAnimation(buildAnimationEndListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                            onAnimationEnd(animator);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            setState(GameContext.State.FAIL_TIMEOUT);
                            startAnimator(getFadeInAnimation(null));
                        }
                    })));
                    break;
                case FAIL_CRASH_TRANSITION:
                    startAnimator(getFadeOutAnimation(buildAnimationEndListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            synchronized (GameView.LOCK) {
                                setState(GameContext.State.FAIL_CRASH);
                                startAnimator(getFadeInAnimation(null));
                            }
                        }
                    })));
                    break;
                case FAIL_PASS_TRANSITION:
                    startAnimator(getFadeOutAnimation(buildAnimationEndListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            synchronized (GameView.LOCK) {
                                // A pass failure goes straight on to the next round rather than
                                // stopping in a failure state.
                                nextRound();
                            }
                        }
                    })));
                    break;
                case FAIL_PASS_REPLY_TRANSITION:
                    startAnimator(getFadeOutAnimation(buildAnimationEndListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            synchronized (GameView.LOCK) {
                                setState(GameContext.State.FAIL_PASS_REPLY);
                                startAnimator(getFadeInAnimation(null));
                            }
                        }
                    })));
                    break;
                case ROUND_FINISH:
                    // The next round starts whether the fade ends or is cancelled.
                    startAnimator(getFadeOutAnimation(buildAnimationEndListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {
                            nextRound();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            nextRound();
                        }
                    })));
                    break;
                 default:
                    //nothing to do
            }
        }

        // Runs after LOCK is released, so every state change is followed by a redraw.
        invalidateDelayed();
    }


    /**
     * The replay button hides the panel text and order circles, replays the correct order, then
     * fades to black. After an uncancelled fade a crash or timeout ends the game, and a pass
     * replay starts the next round. replyAnimationDisabled blocks re-entry until then.
     */
    private Runnable getResultReplyCallback(final GameContext.State state) {
        return new Runnable() {
            @Override
            public void run() {
                if (replyAnimationDisabled)
                    return;

                replyAnimationDisabled = true;
                
                infoText = null;

                startAnimator(getOrderInfoFadeAnimation(buildAnimationEndListener(new AnimationEndListener() {
                    public void onAnimationCancel(Animator animation) {
                        onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        vehicleOrderInfos = null;
                    }
                }), false));

                startAnimator(buildJunctionResultAnimator(gameContext.getJunction().getResult(), buildAnimationEndListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        replyAnimationDisabled = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        startAnimator(getFadeOutAnimation(buildAnimationEndListener(new AnimationEndListener() {
                            public void onAnimationCancel(Animator animation) {
                                onAnimationEnd(animation);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                synchronized (GameView.LOCK) {
                                    replyAnimationDisabled = false;
                                    // The cancel path also runs this end handler, so the check
                                    // keeps a cancelled fade from ending the game or advancing the
                                    // round.
                                    if (!animation.isCanceled()) {
                                        if (state == GameContext.State.FAIL_CRASH || state == GameContext.State.FAIL_TIMEOUT)
                                            notifyGameEnd(state); //this drives state to GameOver
                                        else
                                            nextRound();
                                    }
                                }
                            }
                        })));
                    }
                })));
                startAnimator(buildHeaderInfoFadeOutAnimator());
            }
        };
    }


    /**
     * Puts the vehicles back at their entry points so the labels sit next to them. Every vehicle
     * in the same group of the full result order gets the same number: order [{A}, {B, C}] labels
     * A "1" and B and C "2". Each label gets a circle hit area in junction coordinates that opens
     * its detail box.
     */
    private void prepareResultInfoData() {
        resetVehiclePositions(true);

        int orderNum = 0;
        final Point[] positions = new Point[2];
        vehicleOrderInfos = new HashSet<VehicleOrderInfo>();
        vehicleOrderDetailInfos = new HashSet<VehicleOrderDetailInfo>();

        startAnimator(getOrderInfoFadeAnimation(null, true));

        for (Set<Vehicle> vehicles: gameContext.getFullJunctionResult().getOrder()) {
            orderNum++;
            for (final Vehicle vehicle : vehicles) {
                PhysicsTool.computeVehicleNumberInfoPosition(vehicle.getVehiclePosition(), vehicle.getWidth(), vehicle instanceof Tram, positions);
                vehicleOrderInfos.add(new VehicleOrderInfo(vehicle, Integer.toString(orderNum), positions[1], positions[0]));
                hitAreas.add(new CircleHitArea(positions[1], resultOrderBoxSize, new Runnable() {
                    @Override
                    public void run() {
                            showVehicleDetailInfo(vehicle);
                    }
                }, "orderButton-" + vehicle.getVehicleId(), true));
            }
        }
    }

    
    private VehicleOrderDetailInfo getVehicleOrderDetailInfo(Vehicle v) {
        if (vehicleOrderDetailInfos != null)
            for (VehicleOrderDetailInfo vdi : vehicleOrderDetailInfos) {
                if (v.equals(vdi.vehicle))
                    return vdi;
            }
        return null;
    }
    
    /**
     * Ignored while any detail box is fading, so a fade that is under way is not started again.
     */
    private void hideVehicleDetailInfo(final Vehicle vehicle) {
        synchronized (GameView.LOCK) {

            if (vehicleOrderDetailInfos != null && !isVehicleDetailInfoRunning()) {
                VehicleOrderDetailInfo vodi = getVehicleOrderDetailInfo(vehicle);
                if (vodi != null) {
                    startAnimator(getOrderDetailInfoFadeAnimation(vodi, false));
                }
            }
        }
    }


    /**
     * Opens one vehicle's rule box. It is ignored while a fade runs or when that box already
     * exists, and it fades out the others. The box is anchored at the label end, on the side away
     * from the label start, then moved fully onto the surface right of the panel. The trail's end
     * moves with the box and is then cut at the box border nearest the start.
     */
    private void showVehicleDetailInfo(Vehicle vehicle) {
        synchronized (GameView.LOCK) {
            if (isVehicleDetailInfoRunning())
                return;

            if (vehicle != null && vehicle.getVehiclePosition() != null && vehicle.getVehiclePosition().mainPoint != null) {
                final ArrayList<JunctionResult.RuleInfo> ruleInfos = gameContext.getFullJunctionResult().getRuleInfoMap().get(vehicle);

                if (vehicleOrderDetailInfos != null && !vehicleOrderDetailInfos.isEmpty()) {
                    for (VehicleOrderDetailInfo vdi : vehicleOrderDetailInfos) {
                        if (vehicle.equals(vdi.vehicle))
                            return;
                    }

                    for (VehicleOrderDetailInfo vdi : vehicleOrderDetailInfos) {
                        startAnimator(getOrderDetailInfoFadeAnimation(vdi, false));
                    }
                }

                final Rect renderDetailBoundary = new Rect();
                final Point vehicleLabelBox[] = new Point[2];
                final int posStartPixels[] = new int[2];
                final int posEndPixels[] = new int[2];

                PhysicsTool.computeVehicleNumberInfoPosition(vehicle.getVehiclePosition(), vehicle.getWidth(), vehicle instanceof Tram, vehicleLabelBox);
                final Point end = vehicleLabelBox[1];
                projection.toPixels(end.x, end.y, posEndPixels);
                projection.toPixels(vehicleLabelBox[0].x, vehicleLabelBox[0].y, posStartPixels);

                // A box with no rules gets one text row; otherwise it gets as many rows as rules,
                // up to MAX_DETAIL_INFO_ROWS.
                final int descLines = Math.min(MAX_DETAIL_INFO_ROWS, ruleInfos == null ? 1 : ruleInfos.size());

                final Resources res = getContext().getResources();
                final int padding = Math.round(res.getDimension(R.dimen.detailInfoPadding));

                // With text size 14, lineSpace 3, 2 rows and padding 8, the height is (28 + 6) * 2
                // + 24 = 92 px.
                final int renderDetailHeight = Math.round((res.getDimension(R.dimen.resultTextSize)*2 + lineSpace * 2) * descLines + padding*3);
                final int renderDetailWidth = Math.round(res.getDimension(R.dimen.resultBoxWidth));

                Point bubbleEnd = new Point(posEndPixels[0], posEndPixels[1]);
                // Screen y grows downward. When the label start is above its end, the box hangs
                // down from the end; otherwise it rises from it. Horizontally it extends away from
                // the start. The anchor is first pushed outward by resultOrderBoxSize so the box
                // corner clears the circle.
                if (posStartPixels[1] < posEndPixels[1]) {
                    posEndPixels[1] -= resultOrderBoxSize;
                    if (posStartPixels[0] < posEndPixels[0]) {
                        posEndPixels[0] -= resultOrderBoxSize;
                        renderDetailBoundary.set(posEndPixels[0], posEndPixels[1], posEndPixels[0] + renderDetailWidth, posEndPixels[1] + renderDetailHeight);
                    } else {
                        posEndPixels[0] += resultOrderBoxSize;
                        renderDetailBoundary.set(posEndPixels[0] - renderDetailWidth, posEndPixels[1], posEndPixels[0], posEndPixels[1] + renderDetailHeight);
                    }
                } else {
                    posEndPixels[1] += resultOrderBoxSize;

                    if (posStartPixels[0] < posEndPixels[0]) {
                        posEndPixels[0] -= resultOrderBoxSize;
                        renderDetailBoundary.set(posEndPixels[0], posEndPixels[1] - renderDetailHeight, posEndPixels[0] + renderDetailWidth, posEndPixels[1]);
                    } else {
                        posEndPixels[0] += resultOrderBoxSize;
                        renderDetailBoundary.set(posEndPixels[0] - renderDetailWidth, posEndPixels[1] - renderDetailHeight, posEndPixels[0], posEndPixels[1]);
                    }
                }
                
                // The vertical clamp is applied first, then the horizontal one, which keeps the
                // box padding inside the top, bottom and right edges and right of the panel.
                if (renderDetailBoundary.top < 0) {
                    bubbleEnd.y += -renderDetailBoundary.top + padding;
                    renderDetailBoundary.offset(0, -renderDetailBoundary.top + padding);
                } else if (renderDetailBoundary.bottom > height) {
                    bubbleEnd.y += height - renderDetailBoundary.bottom - padding;
                    renderDetailBoundary.offset(0, height - renderDetailBoundary.bottom - padding);
                }

                if (renderDetailBoundary.left < infoWidth) {
                    bubbleEnd.x += infoWidth - renderDetailBoundary.left + padding;
                    renderDetailBoundary.offset(infoWidth - renderDetailBoundary.left + padding, 0);
                } else if (renderDetailBoundary.right > width) {
                    bubbleEnd.x += width - renderDetailBoundary.right - padding;
                    renderDetailBoundary.offset(width - renderDetailBoundary.right - padding, 0);
                }

                final Point bubbleStart = new Point(posStartPixels[0], posStartPixels[1]);

                //Bubble end position recomputation -> not to draw in box...
                final Point lines[][] = new Point[4][];

                // box edges
                lines[0] = new Point[]{new Point(renderDetailBoundary.left, renderDetailBoundary.top), new Point(renderDetailBoundary.right, renderDetailBoundary.top)};
                lines[1] = new Point[]{new Point(renderDetailBoundary.right, renderDetailBoundary.top), new Point(renderDetailBoundary.right, renderDetailBoundary.bottom)};
                lines[2] = new Point[]{new Point(renderDetailBoundary.left, renderDetailBoundary.bottom), new Point(renderDetailBoundary.right, renderDetailBoundary.bottom)};
                lines[3] = new Point[]{new Point(renderDetailBoundary.left, renderDetailBoundary.top), new Point(renderDetailBoundary.left, renderDetailBoundary.bottom)};

                // Without an intersection the trail ends at the moved bubble end; otherwise it
                // ends at the crossing nearest the start.
                Point newBubbleEnd = bubbleEnd;
                double smallestDistance = Double.MAX_VALUE;
                for (Point[] line : lines) {
                    final Point intersection = PhysicsTool.computeLinesIntersection(bubbleStart, bubbleEnd, line[0], line[1]);
                    if (intersection != null) {
                        final double distance = PhysicsTool.distance(intersection, bubbleStart);
                        if (distance < smallestDistance) {
                            smallestDistance = distance;
                            newBubbleEnd = intersection;
                        }
                    }
                }

                final VehicleOrderDetailInfo vdi = new VehicleOrderDetailInfo(vehicle, renderDetailBoundary, bubbleStart, newBubbleEnd, 0, ruleInfos);

                vehicleOrderDetailInfos.add(vdi);
                startAnimator(getOrderDetailInfoFadeAnimation(vdi, true));
            }
        }
    }


    /**
     * A fade is running when two boxes exist (one leaving, one arriving) or the only box is not
     * yet fully opaque.
     */
    private boolean isVehicleDetailInfoRunning() {
        return !vehicleOrderDetailInfos.isEmpty() && 
                (vehicleOrderDetailInfos.size() > 1 || 
                 vehicleOrderDetailInfos.iterator().next().alpha < 1.f);
    }


    /**
     * Shows the panel text at full opacity; the button callback becomes a hit area the next time
     * the button is drawn.
     */
    private void showInfoText(final String title, final String text, final String btnText, final Runnable btnCallback) {
        synchronized (GameView.LOCK) {
            infoText = text;
            infoTextTitle = title;
            infoTextButton = btnText;
            infoTextButtonCallback = btnCallback;
            infoTextAlpha = 255;
        }
    }


    /**
     * Places vehicles at the end of their incoming border path, facing their entry heading, and
     * marks them present. Without fadingNeeded, vehicles that have already left stay gone.
     */
    private void resetVehiclePositions(boolean fadingNeeded) {
        synchronized (GameView.LOCK) {
            final Junction junction = gameContext.getJunction();

            for (Vehicle vehicle: junction.getVehicles()) {
                if (fadingNeeded || !vehicle.isGone()) {
                    final VehiclePosition vp = new VehiclePosition();
                    final Point[] path = gameContext.getConfig().getVehicleBorderPath(vehicle.getIncomingPosition(), junction.getPathType(vehicle.getIncomingPosition(), vehicle), Config.PathDirection.IN);
                    vp.rotation = getIncomingCarRotation(vehicle.getIncomingPosition());
                    vp.mainPoint = path[1];
                    vehicle.setVehiclePosition(vp);
                    vehicle.setGone(false);
                }
            }
        }
    }


    private void nextRound() {
        synchronized (GameView.LOCK) {
            // The clone is taken before the context advances, so it holds the round that just
            // ended for undo and for saveState.
            previousGameContext = CloneTool.deepClone(gameContext);
            previousGameContextPointsModified = false;

            gameContext.nextRound(getContext());

            roundStartInitialization();
            invalidate();

            startVehiclesIncomingAnimations();
        }
    }

//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////
///////////////               INNER CLASSES               ////////////////
//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////


    private static class OutgoingVehicleAnimator extends ValueAnimator {

        /**
         * Float animator whose animated value is the elapsed time, in seconds, along a vehicle's
         * outgoing path.
         */
        protected OutgoingVehicleAnimator(float start, float end, TypeEvaluator evaluator) {
            super(start, end, evaluator);
        }


        /**
         * Builds a replay animator for one vehicle: the physics duration in seconds becomes
         * milliseconds (1.234 s gives 1234 ms). A null position marks the vehicle gone early;
         * otherwise it is moved each frame and marked gone at the end.
         */
        public static OutgoingVehicleAnimator ofVehicle(final GameView view, final Vehicle vehicle) {
            final Point[] path = view.computePath(vehicle);
            final double acceleration = view.getVehicleAcceleration(vehicle);
            final float duration = (float) PhysicsTool.computeOutgoingDuration(path, vehicle.getLength(), acceleration);

            OutgoingVehicleAnimator animator = new OutgoingVehicleAnimator(0, duration, new FloatEvaluator());
            animator.setDuration(Math.round(1000 * duration));

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    synchronized (GameView.LOCK) {
                        VehiclePosition vp = PhysicsTool.findOutgoingVehiclePosition(path, vehicle.getLength(), acceleration, (Float) animation.getAnimatedValue());
                        if (vp == null) {
                            vehicle.setGone(true);
                        } else {
                            vehicle.setVehiclePosition(vp);
                        }
                    }
                }
            });

            animator.addListener(view.buildAnimationEndListener(new AnimationEndListener() {
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    synchronized (GameView.LOCK) {
                        vehicle.setGone(true);
                    }
                }
            }));

            return animator;
        }
    }


    /**
     * Sets the suspended flag while cancelling, so cancel listeners that try to start follow-up
     * animators are ignored and the set does not change during the iteration. Then it empties the
     * set.
     */
    public void cancelAnimations() {
        synchronized (GameView.LOCK) {
            Common.logD(TAG, "cancelAnimations");
            animationsSuspended = true;
            for (Animator animator : animatorSet) {
                animator.cancel();
            }
            animatorSet.clear();
            animationsSuspended = false;
        }
    }


    /**
     * A listener is added only if not already registered.
     */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }


    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }


    public void removeAllListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }



    /**
     * One numbered order circle: center is its junction-space position, start is where its bubble
     * trail begins, and order is the group number as text.
     */
    static class VehicleOrderInfo {

        private Vehicle vehicle;
        private String order;
        private Point center;
        private Point start;

        VehicleOrderInfo(Vehicle vehicle, String order, Point center, Point start) {
            this.vehicle = vehicle;
            this.order = order;
            this.center = center;
            this.start = start;
        }
    }


    /**
     * One rule box: boundary, start and end are in pixels, alpha is animated from 0 to 1, and the
     * hit area closes the box when tapped.
     */
    class VehicleOrderDetailInfo {

        private Vehicle vehicle;
        private Rect boundary;
        private Point start;
        private Point end;
        private float alpha;
        private ArrayList<JunctionResult.RuleInfo> ruleInfos;
        private HitArea hitArea;

        VehicleOrderDetailInfo(Vehicle vehicle, Rect boundary, Point start, Point end, float alpha, ArrayList<JunctionResult.RuleInfo> ruleInfos) {
            this.vehicle = vehicle;
            this.boundary = boundary;
            this.start = start;
            this.end = end;
            this.alpha = alpha;
            this.ruleInfos = ruleInfos;
            hitArea = new RectangleHitArea(boundary, new Runnable() {
                @Override
                public void run() {
                    hideVehicleDetailInfo(vehicle);
                }
            }, "orderDetailInfo-" + vehicle.getVehicleId());
        }
    }

    
    /**
     * checkHit runs the area's callback itself when the point lies inside, and reports whether it
     * did.
     */
    interface HitArea {
        public boolean checkHit(int x, int y);
        public String getTag();
    }
    
    
    
    static class RectangleHitArea implements HitArea {
        
        private Rect rect;
        private Runnable callback;
        private String tag;
    
        RectangleHitArea(Rect rect, Runnable callback, String tag) {
            this.rect = rect;
            this.callback = callback;
            this.tag = tag;
        }
    
    
        @Override
        public boolean checkHit(int x, int y) {
            // Android Rect.contains counts the left and top edges but not the right and bottom
            // ones.
            if (rect.contains(x, y)) {
                callback.run();
                return true;
            }
            return false;
        }
        
        @Override
        public String getTag() {
            return tag;
        }
    }
    
    
    /**
     * Projects its center on each check when abstractPositions is set, so it follows projection
     * changes. It reports no hit while there is no projection; a point exactly on the radius
     * counts as a hit.
     */
    class CircleHitArea implements HitArea {
        
        private Point center; //could be abstract or projected
        private int radius;
        private Runnable callback;
        private boolean abstractPositions;
        private int centerPx[] = new int[2]; //if projected
        private String tag;
    
        /**
         * @param abstractPositions - if true, position is calculated by projection,
         *                          if false, center and radius already are in pixels
         */
        CircleHitArea(Point center, int radius, Runnable callback, String tag, boolean abstractPositions) {
            this.center = center;
            this.radius = radius;
            this.callback = callback;
            this.tag = tag;
            this.abstractPositions = abstractPositions;
        }
    
    
        @Override
        public boolean checkHit(int x, int y) {
            Point c = center;
            if (abstractPositions) {
                if (projection == null)
                    return false;
                projection.toPixels(center.x, center.y, centerPx);
                c = new Point(centerPx[0], centerPx[1]);
            }
            
            if (PhysicsTool.distance(c, new Point(x, y)) <= radius) {
                callback.run();
                return true;
            }
            return false;
        }
    
    
        @Override
        public String getTag() {
            return tag;
        }
    }
    
    
    public void saveState(Bundle bundle) {
        // Only the undo context is saved; when none exists, nothing is written.
        if (previousGameContext != null)
            bundle.putSerializable("gameView.previousGameContext", previousGameContext);
    }
    
    
    public void loadState(Bundle bundle) {
        // Bundle.getSerializable returns null when the key is missing, so loading clears any
        // earlier undo context.
        previousGameContext = (GameContext) bundle.getSerializable("gameView.previousGameContext");
    }


//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////
///////////////         ANIMATIONS SECTION                ////////////////
//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////


    public Animator buildJunctionResultAnimator(JunctionResult junctionResult, final Animator.AnimatorListener animationEndListener) {
        // Each result group plays together, and the next group starts after 70 % of the current
        // group's longest animation. Groups lasting 2000 ms and 1500 ms start at 0 and 1400 ms,
        // and a third would start at 2450 ms.
        final List<Animator> animatorList = new ArrayList<Animator>();

        long start = 0;
        
        for(Set<Vehicle> vehicles: junctionResult.getOrder()) {
            final Set<Animator> vehicleAnimatorSet = new HashSet<Animator>();
            long max = 0;
            for(Vehicle vehicle: vehicles) {
                final OutgoingVehicleAnimator vehicleAnimator = OutgoingVehicleAnimator.ofVehicle(this, vehicle);
                vehicleAnimatorSet.add(vehicleAnimator);
                max = Math.max(max, vehicleAnimator.getDuration());
            }
            AnimatorSet groupAnimation = new AnimatorSet();
            groupAnimation.playTogether(vehicleAnimatorSet);
            groupAnimation.setStartDelay(start);
            // next group starts before this one has finished
            start += Math.round(max * 0.7);
            animatorList.add(groupAnimation);
        }

        final AnimatorSet resultAnimator = new AnimatorSet();
        resultAnimator.addListener(animationEndListener);
        resultAnimator.playTogether(animatorList);

        return resultAnimator;
    }


//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////
///////////////       END OF ANIMATIONS SECTION           ////////////////
//////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////


    protected interface AnimationEndListener {

        /**
         * Cancel and end arrive separately, so an implementation chooses whether a cancel should
         * still move on.
         */
        void onAnimationCancel(Animator animation);

        void onAnimationEnd(Animator animation);
    }
    
    
    /**
     * Adapts an AnimationEndListener to a full Animator listener, forwarding end and cancel
     * separately; a null argument gives null.
     */
    protected Animator.AnimatorListener buildAnimationEndListener(final AnimationEndListener animationEndListener) {
        if (animationEndListener == null)
            return null;

        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                animationEndListener.onAnimationEnd(animation);
            }


            @Override
            public void onAnimationCancel(Animator animation) {
                animationEndListener.onAnimationCancel(animation);
            }


            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }
    
    
    protected interface PureAnimationEndListener {
        void onAnimationEnd(Animator animation);
    }


    /**
     * Forwards both end and cancel to the single end callback, so the follow-up runs however the
     * animator stops; a null argument gives null.
     */
    protected Animator.AnimatorListener buildPureAnimationEndListener(final PureAnimationEndListener animationEndListener) {
        if (animationEndListener == null)
            return null;

        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                animationEndListener.onAnimationEnd(animation);
            }


            @Override
            public void onAnimationCancel(Animator animation) {
                animationEndListener.onAnimationEnd(animation);
            }


            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };
    }


    private void notifyGameEnd(GameContext.State reason) {
        // GAME_OVER is set before the listeners run, so onDraw only clears the surface to
        // transparent from then on.
        setState(GameContext.State.GAME_OVER);
        synchronized (listeners) {
            for(Listener l: listeners) {
                l.onGameEnd(reason);
            }
        }
    }


    private double getVehicleAcceleration(Vehicle vehicle) {
        // Every vehicle gets the same acceleration, the configured object acceleration for
        // argument 1.
        return gameContext.getConfig().getObjectAcceleration(1);
    }


    private Point[] computePath(Vehicle vehicle) {
        // Builds the vehicle's route from six control points, the incoming border pair, the
        // incoming center, the outgoing center and the outgoing border pair, approximated with the
        // configured number of segments.
        final Config config = gameContext.getConfig();
        final Junction junction = gameContext.getJunction();
        final Config.PathType incoming = junction.getPathType(vehicle.getIncomingPosition(), vehicle);
        final Config.PathType outgoing = junction.getPathType(vehicle.getOutgoingPosition(), vehicle);

        final Point[] borderIn = config.getVehicleBorderPath(vehicle.getIncomingPosition(), incoming, Config.PathDirection.IN);
        final Point[] centerIn = config.getVehicleCenterPath(vehicle.getIncomingPosition(), incoming, Config.PathDirection.IN);
        final Point[] centerOut = config.getVehicleCenterPath(vehicle.getOutgoingPosition(), outgoing, Config.PathDirection.OUT);
        final Point[] borderOut = config.getVehicleBorderPath(vehicle.getOutgoingPosition(), outgoing, Config.PathDirection.OUT);
        return PhysicsTool.approximatePath(borderIn[0], borderIn[1], centerIn[0], centerOut[0], borderOut[0], borderOut[1], config.getPathSegments());
    }
    

    /**
     * Receives game events from the GameView.
     */
    public interface Listener {

        /**
         * Receives the failure state (FAIL_CRASH or FAIL_TIMEOUT) that ended the game.
         */
        public void onGameEnd(GameContext.State gameEndReason);
    
        /**
         * Called after an undo replaces the view's GameContext, so holders of the old context can
         * switch to the new one.
         */
        public void onGameContextChanged(GameContext newGameContext);
    }

}
