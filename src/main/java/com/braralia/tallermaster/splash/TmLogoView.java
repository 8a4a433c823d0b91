package com.braralia.tallermaster.splash;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.braralia.tallermaster.R;

/**
 * Animated splash logo.
 *
 * <p>Renders the hexagon logo artwork together with a soft breathing halo,
 * a gentle float, traces that draw on and then flicker, and a clipped
 * shine — all driven from a single {@code onDraw} pass using
 * {@link SystemClock#uptimeMillis()} as pure functions of elapsed time.
 *
 * <p>When animations are disabled (developer option “Animator duration
 * scale = 0” / accessibility preference), the view renders the logo in
 * its fully-drawn static frame.
 */
public class TmLogoView extends View {

    // Timing constants.
    private static final long PULSE_MS  = 2400L;
    private static final long FLOAT_MS  = 3600L;
    private static final long SHINE_MS  = 3200L;
    private static final long TRACE_DELAY_MS = 300L;
    private static final long TRACE_DRAW_MS  = 2400L;

    // Logo fraction of the view size.
    private static final float LOGO_FRACTION = 0.64F;

    // Halo, trace, dot and shine styling.
    private final Paint haloPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Cached hexagon clip region for the shine pass (viewBox 128×128). */
    private final Path hexagon;

    /** The six trace stems + their endpoints, in viewBox space. */
    private final Path[] traces;
    /**
     * Each point must equal the last point of the matching path in traces so the dots sit on the
     * stem tips.
     */
    private final float[][] traceEnds = {
            { 64f,  -9f},   // top vertical
            {134f,  28f},   // top-right
            {125f, 107f},   // bottom-right
            { 64f, 137f},   // bottom vertical
            { -6f, 100f},   // bottom-left
            {  3f,  21f},   // top-left
    };

    /** PathMeasure reusable for the trace reveal. */
    private final PathMeasure measure = new PathMeasure();
    private final Path segment = new Path();

    private final boolean animate;
    private long startTime = -1L;

    // Pulled once in the constructor to avoid Drawable lookups inside onDraw().
    private final Drawable logo;

    // Display density, used to scale the float offset.
    private final float density = getResources().getDisplayMetrics().density;

    public TmLogoView(Context context) { this(context, null); }

    public TmLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logo = AppCompatResources.getDrawable(context, R.drawable.tm_logo);
        // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older devices always
        // animate.
        animate = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || ValueAnimator.areAnimatorsEnabled();

        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(1.7F);
        tracePaint.setStrokeCap(Paint.Cap.ROUND);
        tracePaint.setStrokeJoin(Paint.Join.ROUND);
        tracePaint.setColor(0xFF7ED8FF);

        dotPaint.setColor(0xFF7ED8FF);

        shinePaint.setShader(
                new LinearGradient(26F, 0F, 64F, 0F,
                        new int[] { 0x00FFFFFF, 0x8CFFFFFF, 0x00FFFFFF },
                        null, Shader.TileMode.CLAMP));

        hexagon = new Path();
        hexagon.moveTo(64F,   4F);
        hexagon.lineTo(115.96F, 34F);
        hexagon.lineTo(115.96F, 94F);
        hexagon.lineTo(64F, 124F);
        hexagon.lineTo(12.04F, 94F);
        hexagon.lineTo(12.04F, 34F);
        hexagon.close();

        traces = new Path[] {
                line(64f,4f,  64f,-9f),
                line(115.96f,34f, 125f,28f, 134f,28f),
                line(115.96f,94f, 125f,99f, 125f,107f),
                line(64f,124f, 64f,137f),
                line(12.04f,94f,  3f,100f, -6f,100f),
                line(12.04f,34f,   3f, 29f,   3f, 21f),
        };
    }

    /** Build a {@link Path} polyline through the given x/y pairs. */
    private static Path line(float... pts) {
        Path p = new Path();
        p.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) p.lineTo(pts[i], pts[i + 1]);
        return p;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f, cy = h / 2f;
        float r  = Math.min(w, h) / 2f;
        // The gradient uses pixel coordinates, so it is rebuilt for each size. Its radius equals
        // the drawn circle's radius, and the last stop fades to transparent at 68 % of that
        // radius.
        haloPaint.setShader(new RadialGradient(cx, cy, r,
                new int[] { 0x8C1273C8, 0x2629A3F0, 0x0029A3F0 },
                new float[] { 0F, 0.40F, 0.68F },
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The clock starts on the first draw, not at construction, so every phase begins at zero
        // when the view first appears.
        if (startTime < 0) startTime = now;
        // With animations off, t = 60 000 ms gives a fixed frame: traces fully drawn (settled ≈
        // 0.92), halo at its smallest and dimmest, float at 0.75 of its lift, and no shine,
        // because 60 000 % 3200 = 2400 is past the 60 % sweep window.
        long t = animate ? (now - startTime) : 60_000L; // static frame past end when off

        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        float side = Math.min(w, h);
        float logoSize = side * LOGO_FRACTION;

        // ---- Halo breathe ----
        float pulsePhase = wave(t, PULSE_MS);                // 0..1..0..1
        float haloOpacity = 0.55F + 0.45F * pulsePhase;
        haloPaint.setAlpha(Math.round(haloOpacity * 255));
        float haloScale = 0.92F + 0.14F * pulsePhase;
        canvas.save();
        canvas.scale(haloScale, haloScale, cx, cy);
        canvas.drawCircle(cx, cy, side / 2f, haloPaint);
        canvas.restore();

        // ---- Float (translateY + soft rotate) ----
        float floatPhase = wave(t, FLOAT_MS);
        float floatY = -12F * density * floatPhase;
        float angle  = -1.5F + 3F * floatPhase;            // -1.5° .. 1.5°
        canvas.save();
        canvas.translate(0F, floatY);
        canvas.rotate(angle, cx, cy);

        // ---- Trace draw-on + dots fade ----
        float left = cx - logoSize / 2f;
        float top  = cy - logoSize / 2f;

        // Before the delay this is negative and clamps to 0, so each segment has zero length and
        // nothing visible is drawn.
        float drawT = clamp((t - TRACE_DELAY_MS) / (float) TRACE_DRAW_MS);
        float eased = 1F - (1F - drawT) * (1F - drawT);     // ease-out-quad

        // The flicker starts only after the draw-on ends. Its cosine is 1 at that moment, which
        // matches the 1 used while drawing, so alpha does not jump. Afterwards it ranges from 0.45
        // to 1.
        float settled = eased >= 1F
                ? 0.725F + 0.275F * (float) Math.cos((t - TRACE_DELAY_MS - TRACE_DRAW_MS) % TRACE_DRAW_MS
                        * 2D * Math.PI / TRACE_DRAW_MS)
                : 1F;
        tracePaint.setAlpha(Math.round(255F * settled));

        // The dots fade in only when the trace is nearly drawn (last 10 % of the draw).
        float dotAlpha = clamp((eased - 0.9F) * 10F) * settled;
        dotPaint.setAlpha(Math.round(dotAlpha * 255F));

        // Map viewBox coords to the on-screen logo rect.
        float scale = logoSize / 128F;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);

        for (Path trace : traces) {
            measure.setPath(trace, false);
            // getSegment appends to its destination, so the reused path must be cleared for each
            // trace.
            segment.reset();
            measure.getSegment(0F, measure.getLength() * eased, segment, true);
            canvas.drawPath(segment, tracePaint);
        }
        for (float[] e : traceEnds) {
            canvas.drawCircle(e[0], e[1], 1.9F, dotPaint);
        }
        canvas.restore();

        // ---- The hexagon logo itself ----
        if (logo != null) {
            logo.setBounds(Math.round(left), Math.round(top),
                    Math.round(left + logoSize), Math.round(top + logoSize));
            logo.draw(canvas);
        }

        // ---- Clipped shine sweep (only during the first ~60 % of the period) ----
        float shineTick = (t % SHINE_MS) / (float) SHINE_MS;
        // Of each 3200 ms period, 1920 ms is sweep and 1280 ms is rest.
        if (shineTick < 0.6F) {
            float p = shineTick / 0.6F;
            // smoothstep
            float ease = (3F - 2F * p) * (p * p);
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            // The clip is set in viewBox space before the sweep transforms, so only the shine
            // rectangle moves and skews, never the hexagon clip.
            canvas.clipPath(hexagon);
            canvas.translate(-90F + 180F * ease, 0F);
            canvas.skew(-0.36F, 0F);
            canvas.drawRect(26F, -10F, 64F, 140F, shinePaint);
            canvas.restore();
        }

        // This matches the save before the float transform. The traces, logo and shine all float
        // together, while the halo stays put.
        canvas.restore();

        // Frames are requested only while animating. Otherwise the single static frame is drawn
        // once per invalidation.
        if (animate) postInvalidateOnAnimation();
    }

    /** 0→1→0 cosine wave parameterised by elapsed ms and period. */
    private static float wave(long t, long period) {
        return (float) ((1D - Math.cos((t % period) * 2D * Math.PI / period)) * 0.5D);
    }

    private static float clamp(float v) {
        return Math.max(0F, Math.min(1F, v));
    }
}
