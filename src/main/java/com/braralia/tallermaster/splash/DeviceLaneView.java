/*
 * Draws a horizontal strip of tinted device icons that scrolls at a constant speed. configure()
 * turns dp sizes into pixels and pre-renders each icon (and an optional blurred glow) into bitmaps
 * once. onDraw() derives a scroll offset from the time since the first frame, tiles the bitmaps
 * across the width, and schedules the next frame while system animations are enabled.
 */
package com.braralia.tallermaster.splash;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Carril de iconografía de dispositivos que avanza a velocidad constante.
 * Dibuja los iconos de forma repetida en horizontal y deja que se salgan del borde.
 */
public class DeviceLaneView extends View {

    private static final int CYAN = 0xFF7ED8FF;

    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * glowPaint keeps the cyan colour so the alpha-only glow bitmaps are drawn in that colour.
     */
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private Bitmap[] icons;
    private Bitmap[] glows;
    /**
     * Empty until configure() runs, so buildBitmaps() makes empty arrays and onDraw() returns
     * early.
     */
    private int[] iconRes = new int[0];

    private int iconPx, gapPx, padPx, glowOffset;
    private float speedPxPerSec;
    private boolean reverse, glow;

    private long startTime = -1L;
    /**
     * Fixed at construction; when false the strip stays still and never requests further frames.
     */
    private final boolean animate;
    private final float density;

    public DeviceLaneView(Context context) { this(context, null); }

    public DeviceLaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        glowPaint.setColor(CYAN);
        // Sin animaciones del sistema (Android 8+ lo reporta por API): un paso estático.
        animate = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || ValueAnimator.areAnimatorsEnabled();
        // The strip is decorative and is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Configura iconografía, tamaño, velocidad, dirección y opacidad del carril. */
    public void configure(int[] iconResources, float iconSizeDp, float gapDp,
                          float speedDpPerSec, boolean reverseDirection,
                          float opacity, boolean withGlow) {
        iconRes = iconResources;
        iconPx = Math.round(iconSizeDp * density);
        gapPx = Math.round(gapDp * density);
        padPx = Math.round(8f * density);
        speedPxPerSec = speedDpPerSec * density;
        reverse = reverseDirection;
        glow = withGlow;
        // Opacity is a 0–1 fraction; 0.85 gives an icon alpha of 217 and a glow alpha of 130 (60%
        // of that).
        iconPaint.setAlpha(Math.round(opacity * 255));
        glowPaint.setAlpha(Math.round(opacity * 255 * 0.60f));
        // Must run after the sizes and the glow flag above are set, because the bitmaps are
        // rendered at iconPx and glows are only made when glow is true.
        buildBitmaps();
        requestLayout();
        invalidate();
    }

    /** Genera, una sola vez, los íconos teñidos (y sus halos) para no repintar cada fotograma. */
    private void buildBitmaps() {
        int n = iconRes.length;
        icons = new Bitmap[n];
        glows = glow ? new Bitmap[n] : null;
        Paint blurPaint = new Paint();
        blurPaint.setMaskFilter(new BlurMaskFilter(5f * density, BlurMaskFilter.Blur.NORMAL));
        int[] off = new int[2];
        for (int i = 0; i < n; i++) {
            Drawable d = AppCompatResources.getDrawable(getContext(), iconRes[i]);
            // A drawable that fails to load leaves a null slot; onDraw still advances past it, so
            // the strip shows a gap there.
            if (d == null) continue;
            d = d.mutate();
            d.setTint(CYAN);
            Bitmap bmp = Bitmap.createBitmap(iconPx, iconPx, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, iconPx, iconPx);
            d.draw(new Canvas(bmp));
            icons[i] = bmp;
            if (glow) {
                // extractAlpha reports the blur margin as a negative offset; off[0] is applied to
                // both x and y to centre the larger glow on the square icon.
                glows[i] = bmp.extractAlpha(blurPaint, off);
                glowOffset = off[0];
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ocupa el ancho disponible; la altura es la del icono más el relleno vertical.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(iconPx + padPx * 2, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (icons == null || icons.length == 0) return;

        long now = SystemClock.uptimeMillis();
        // The clock starts on the first drawn frame, so motion begins at offset zero whenever the
        // view first appears.
        if (startTime < 0) startTime = now;
        long elapsed = animate ? (now - startTime) : 0;

        int n = icons.length;
        float stride = iconPx + gapPx;
        float cycle = n * stride;
        // Example at density 2 with 9 icons of 46dp and 26dp gaps: stride 144px, cycle 1296px,
        // speed 60px/s; after 25s the offset is 1500 % 1296 = 204.
        float offset = ((elapsed / 1000f) * speedPxPerSec) % cycle;
        // Forward lanes start at -offset and drift left; reverse lanes start one cycle to the left
        // (204 - 1296 = -1092) and drift right, so x always begins at or left of zero.
        float x = reverse ? (offset - cycle) : (-offset);
        float y = padPx;

        int k = 0;
        while (x < getWidth()) {
            float right = x + stride;
            if (right >= 0) {                      // saltar iconos enteramente fuera de vista
                // Cycling the index with k keeps the same icon order repeating across the width.
                int idx = k % n;
                if (icons[idx] != null) {
                    if (glows != null && glows[idx] != null)
                        canvas.drawBitmap(glows[idx], x + glowOffset, y + glowOffset, glowPaint);
                    canvas.drawBitmap(icons[idx], x, y, iconPaint);
                }
            }
            k++;
            x += stride;
        }

        // Seguir fluyendo mientras las animaciones estén habilitadas.
        if (animate) postInvalidateOnAnimation();
    }
}
