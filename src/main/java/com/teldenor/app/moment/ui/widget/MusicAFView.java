/*
 * Animated bar display: count vertical pillars rise from the bottom of the view toward target
 * levels in wave, and each is drawn over a trailing back pillar that falls more slowly. Colors and
 * styled attributes are read in init, pillar geometry and vertical gradients are computed in
 * onSizeChanged, and setWave supplies new targets. Each onDraw moves the current levels one step
 * and re-posts itself after speed milliseconds until every front and back pillar has settled.
 */
package com.teldenor.app.moment.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.teldenor.app.moment.R;

import java.util.Arrays;

public class MusicAFView extends View {
    private Paint bPaint = null;
    private Paint paint   = null;
    private int count     = 0;
    private int bTopColor = 0;
    private int bDownColor = 0;
    private int topColor  = 0;
    private int downColor = 0;
    private int speed     = 0;
    private float space   = 0;
    private float pillarWidth  = 0;
    private float pillarMaxHeight  = 0;
    private float startY = 0;
    private float ratio  = 0;
    /**
     * Level that maps to a full-height pillar; every level is scaled against it.
     */
    private float maxWave = 0;
    /**
     * Target levels; cWave holds the animated front levels and bWave the trailing back levels, all
     * count long.
     */
    private float[] wave = null;
    private float[] cWave = null;
    private float[] bWave = null;

    public MusicAFView(Context context) {
        super(context);
        init(context, null);
    }

    public MusicAFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MusicAFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta =
                context.obtainStyledAttributes(attrs, R.styleable.MusicAFView);

        paint  = new Paint();
        bPaint = new Paint();

        this.topColor  = ContextCompat.getColor(context,R.color.musicPillarTop);
        this.downColor = ContextCompat.getColor(context,R.color.musicPillarDown);
        this.bTopColor  = ContextCompat.getColor(context,R.color.musicPillarBackTop);
        this.bDownColor = ContextCompat.getColor(context,R.color.musicPillarBackDown);

        // styleable indices: 0 count, 1 speed, 2 maxWave, 3 ratio, 4 space
        this.count    =  ta.getInt(0,31);
        this.speed    =  ta.getInt(1,1);
        this.space    =  ta.getFloat(4,12);
        this.maxWave  =  ta.getFloat(2, 255f);
        this.ratio    =  ta.getFloat(3, 0.5f);

        ta.recycle();

        // Ratio is the share of the view height given to pillars; values outside (0, 1] fall back
        // to 0.5.
        if (ratio <= 0 || ratio > 1) {
            ratio = 0.5f;
        }

        // Starts with random targets up to 0.618 × maxWave so the pillars rise on the first draw.
        wave  = new float[this.count];
        for (int i  = 0; i < wave.length; i++) {
            wave[i] = (float) (this.maxWave * 0.618 * Math.random());
        }

        this.cWave = new float[this.count];
        this.bWave = new float[this.count];
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w,h,oldW,oldH);

        int width  = this.getWidth();

        this.pillarMaxHeight = this.getHeight() * ratio;
        this.startY = this.getHeight() * (1 - ratio);
        // width / count is integer division; e.g. width 400 and count 31 give 12 - 12 = 0, which
        // the next line raises to 1 px.
        this.pillarWidth = width / this.count - this.space;
        this.pillarWidth = (this.pillarWidth <= 0 ? 1f : this.pillarWidth);

        // Both gradients span startY to startY + pillarMaxHeight, which is the bottom of the view.
        LinearGradient bLinearGradient = new LinearGradient(0, this.startY + 0f, 0, this.startY + this.pillarMaxHeight,
                this.bTopColor, this.bDownColor, Shader.TileMode.CLAMP);
        this.bPaint.setShader(bLinearGradient);

        LinearGradient linearGradient = new LinearGradient(0, this.startY + 0f, 0, this.startY + this.pillarMaxHeight,
                this.topColor, this.downColor, Shader.TileMode.CLAMP);
        this.paint.setShader(linearGradient);
    }

    public void setWave(float[] wave){
        // Longer input is truncated to count values; shorter input leaves the remaining targets at
        // zero.
        int l  = wave.length >= this.count ?  this.count : wave.length;

        Arrays.fill(this.wave, 0);
        System.arraycopy(wave, 0, this.wave, 0,l);

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean isDraw = false;
        for (int i = 0; i <this.count; i++){
            // The front level moves 4 units per frame toward the target and is clamped so it never
            // overshoots; e.g. 10 heading for 13 becomes 14, then 13.
            if(cWave[i] < wave[i]){
                isDraw = true;
                cWave[i] += 4;
                if (cWave[i] > wave[i]) {
                    cWave[i] = wave[i];
                }
            } else if (cWave[i] > wave[i]) {
                isDraw = true;
                cWave[i] -= 4;
                if (cWave[i] < wave[i]) {
                    cWave[i] = wave[i];
                }
            }

            // The back level falls 2 units per frame, half the front's rate, so it lingers above a
            // dropping pillar; when it is not above, it snaps to the front level and is not drawn.
            if (bWave[i] > cWave[i]) {
                bWave[i] -= 2;
                // Top offset inside the pillar area: level maxWave gives 0 (full height), and
                // level 0 gives pillarMaxHeight (no height).
                float cHeight = pillarMaxHeight * (1 - bWave[i] / this.maxWave);
                // Pillar i spans x from i × (pillarWidth + space) + space to (i + 1) ×
                // (pillarWidth + space), leaving space as its left gap.
                canvas.drawRect(i * (this.pillarWidth + this.space) + this.space , this.startY + cHeight, (i + 1) * (this.pillarWidth + this.space),
                        this.startY + this.pillarMaxHeight, this.bPaint);

                isDraw = true;
            } else {
                bWave[i] = cWave[i];
            }

            // Drawn after the back pillar so the front pillar covers its lower part.
            float cHeight = pillarMaxHeight * (1 - cWave[i] / this.maxWave);
            canvas.drawRect(i * (this.pillarWidth + this.space) + this.space , this.startY + cHeight, (i + 1) * (this.pillarWidth + this.space),
                    this.startY + this.pillarMaxHeight, this.paint);

        }

        // Rescheduling stops once nothing changed, so a new setWave call is needed to restart the
        // animation.
        if (isDraw) {
            this.postInvalidateDelayed(this.speed);
        }

    }
}
