/*
 * Animates a ring of image bubbles that circle a point, shrinking to half size on the far side and
 * growing back, and lets the user tap one to select it. init reads the layout attributes,
 * onSizeChanged builds one BubbleInfo per bubble around the ring, and onDraw paints each bubble,
 * advances it one step through updateBubblesXY and schedules the next frame, so the motion lasts
 * as long as frames keep being drawn. Nothing is painted until both bitmaps are set. Touch
 * handling hit-tests the bubbles' current boxes and reports a press and release on the same bubble
 * to the registered listener.
 */
package com.teldenor.app.moment.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.ui.model.BubbleInfo;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyBitmap;

public class AnnularBubblesView extends View {

    private final String    TAG                 = "AnnularBubblesView";

    private Context context                 = null;
    private Paint   normalPaint             = new Paint();
    private Paint   selectedPaint           = new Paint();

    private int     width                   = 0;
    private int     height                  = 0;
    /**
     * Delay in milliseconds between animation frames, passed to postInvalidateDelayed.
     */
    private int     period                  = 0;
    /**
     * Bubble count; it sizes the bubbles array and spaces the start angles 360/number degrees
     * apart.
     */
    private int     number                  = 0;
    /**
     * Comma-separated labels, one per bubble in order; bubbles past the end of the list get an
     * empty label.
     */
    private String  text                    = "";
    /**
     * Largest bubble size, given in dp by the layout and converted to px in init; a bubble has
     * this size at angle 0.
     */
    private float   diameter                = 0;
    private float   maxStepX                = 0;
    private float   maxStepY                = 0;
    /**
     * Radians each bubble moves per frame; a full turn takes about 2094 frames, roughly 33.5 s at
     * a 16 ms period.
     */
    private float   stepAngle               = 0.003f;   // angle
    /**
     * Size change per frame, set in onSizeChanged so that half a turn shrinks a bubble by half of
     * diameter.
     */
    private float   stepDiameter            = 0;

    private float   textSize                = 0.0f;
    private int     textNormalColor         = 0;
    private int     textSelectedColor       = 0;
    private float   textHeight              = 0.0f;
    /**
     * Extra downward shift of each label from its bubble-centred position.
     */
    private float   textOffsetY             = 0;

    private BubbleInfo[]    bubbles         = null;
    private Bitmap          normalBitmap    = null;
    private Bitmap          selectedBitmap  = null;
    /**
     * Index of the bubble under the current press, or -1 when no press is in progress.
     */
    private int             downIndex       = -1;
    /**
     * Index of the selected bubble, or -1 for none; set by a completed tap or by setActive.
     */
    private int             active          = -1;
    private OnClickListener listener        = null;
    /**
     * Forwards taps to the public listener while holding the view's lock, which setListener also
     * takes, so swapping the listener cannot interleave with a call.
     */
    private OnClickListener inListener      = new OnClickListener() {
        @Override
        public void onClick(int id, String text) {
            synchronized (AnnularBubblesView.this) {
                if (listener != null) {
                    listener.onClick(id, text);
                }
            }
        }
    };
    /**
     * Ring radius and centre in px, set in onSizeChanged; the centre sits radius + diameter/2 from
     * the left, so the full-size bubble at angle 0 touches x = 0.
     */
    private float   radius                  = 0;
    private float   centerX                 = 0;
    private float   centerY                 = 0;

    public AnnularBubblesView(Context context) {
        super(context);
        init(context, null);
    }

    public AnnularBubblesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnnularBubblesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        this.context = context;

        // attrs, by index into R.styleable.BubblesView
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BubblesView);
        period              = ta.getInt(0, 1);
        number              = ta.getInt(1, 1);
        text                = ta.getString(2);
        textSize            = ta.getDimension(3, 15.0f);
        textNormalColor    = ta.getColor(4, getResources().getColor(R.color.gradientBtnTxtColor));
        textSelectedColor   = ta.getColor(5, getResources().getColor(R.color.gradientBtnSelectedTxtColor));
        textOffsetY         = ta.getDimension(6, 14);

        diameter            = ta.getFloat(7, 100);
        maxStepX            = ta.getFloat(8, 1.0f);
        maxStepY            = ta.getFloat(9, 1.0f);

        ta.recycle();

        // paint、bitmap
        normalPaint.setColor(textNormalColor);
        normalPaint.setAntiAlias(true);
        normalPaint.setFilterBitmap(true);
        normalPaint.setDither(true);
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setStrokeCap(Paint.Cap.ROUND);

        selectedPaint.setColor(textSelectedColor);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setFilterBitmap(true);
        selectedPaint.setDither(true);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);

        // Only the array is allocated here; its entries are created in onSizeChanged.
        bubbles     = new BubbleInfo[number];

        // dp -> px
        diameter    = DisplayUtils.dip2px(context, diameter);
        maxStepX    = DisplayUtils.dip2px(context, maxStepX);
        maxStepY    = DisplayUtils.dip2px(context, maxStepY);
    }

    /**
     * Decodes the image for unselected bubbles; onDraw paints nothing until this and
     * setSelectedBitmap have both supplied a bitmap.
     */
    public void setNormalBitmap(int res) {
        normalBitmap = MyBitmap.decode(context, res);
    }

    public void setSelectedBitmap(int res) {
        selectedBitmap = MyBitmap.decode(context, res);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        normalPaint.setTextSize(textSize);
        selectedPaint.setTextSize(textSize);

        textHeight = DisplayUtils.getFontHeight(textSize);

        width   = this.getWidth();
        height  = this.getHeight();

        // Radius is three fifths of the width, e.g. width 500 px and diameter 100 px give radius
        // 300 and centerX 350, and the rightmost half-size bubble's corner then lands at x = 625,
        // beyond the right edge.
        radius              = (float)(width*3.0/5.0);
        centerX             = radius + diameter/2;
        centerY             = height/2;
        // PI/stepAngle is the number of frames in half a turn (about 1047), and dividing by it and
        // by 2 makes the size fall by diameter/2 over half a turn, e.g. 100 × 0.003 / (2π) ≈ 0.048
        // px per frame.
        stepDiameter        = (float)(diameter/(Math.PI/stepAngle)/2.0);

        // fill data
        String[] textList = null;
        if (text != null) {
            textList = text.split(",");
        }
        // Start angles are spread evenly in degrees and converted to radians below; with number 4
        // they are 0, π/2, π and 3π/2.
        float angleDelta = 360.0f/number;

        for (int i=0; i<number; ++i) {
            String txt = "";
            if (textList != null && i<textList.length) {
                txt = textList[i];
            }
            BubbleInfo t = new BubbleInfo();
            t.setText(txt);
            t.setAngle((float) (i*angleDelta/180.0f*Math.PI));
            t.setDiameter(diameter);
            t.setTextWidth(normalPaint.measureText(txt));
            t.setTextHeight(textHeight);

            // Start size equals what the per-frame steps would reach from angle 0: diameter × (1 −
            // angle/2π) on the first half turn and diameter × angle/2π on the second, so 4 bubbles
            // start at d, 0.75d, 0.5d and 0.75d.
            if (0<=t.getAngle() && t.getAngle()<Math.PI) {
                t.setDiameter(diameter-(t.getAngle()/stepAngle)*stepDiameter);
            } else if (Math.PI<=t.getAngle() && t.getAngle()<2*Math.PI){
                 t.setDiameter((float)(diameter-stepDiameter*(2*Math.PI-t.getAngle())/stepAngle));
            }

            calculatePoint(t);

            bubbles[i] = t;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        Log.i(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // Bitmaps are recycled and nulled on detach, so after the view is attached again both
        // setters must be called before anything is painted.
        if (normalBitmap != null && !normalBitmap.isRecycled()) {
            normalBitmap.recycle();
            normalBitmap = null;
        }
        if (selectedBitmap != null && !selectedBitmap.isRecycled()) {
            selectedBitmap.recycle();
            selectedBitmap = null;
        }
    }

    /**
     * Places a bubble on the ring; the four branches amount to x = centerX − radius·cos(angle), y
     * = centerY − radius·sin(angle), so angle 0 is leftmost, π/2 on top and π rightmost, and
     * rising angles move clockwise on screen.
     */
    private void calculatePoint(BubbleInfo bubbleInfo) {
        double x = 0;
        double y = 0;
        // For any angle in [0, 2π), π − angle falls in (−π, π], the range the four branches cover.
        double angle = Math.PI-bubbleInfo.getAngle();
        if (-Math.PI<angle && angle<=-Math.PI/2) {
            angle = angle + Math.PI;
            x = centerX - radius * Math.cos(angle);
            y = centerY + radius * Math.sin(angle);
        } else if (-Math.PI/2<angle && angle <=0) {
            angle = -angle;
            x = centerX + radius * Math.cos(angle);
            y = centerY + radius * Math.sin(angle);
        } else if (0<angle && angle<=Math.PI/2) {
            x = centerX + radius * Math.cos(angle);
            y = centerY - radius * Math.sin(angle);
        } else if (Math.PI/2<angle && angle<=Math.PI) {
            angle = Math.PI-angle;
            x = centerX - radius * Math.cos(angle);
            y = centerY - radius * Math.sin(angle);
        }
        // Subtracting half the current size turns the ring point into the bubble's top-left
        // corner, the point findBubble tests against.
        x = x - bubbleInfo.getDiameter()/2;
        y = y - bubbleInfo.getDiameter()/2;

        bubbleInfo.setX((float)x);
        bubbleInfo.setY((float)y);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Returning here skips postInvalidateDelayed, so the animation halts until something else
        // invalidates the view.
        if (getVisibility() != VISIBLE || normalBitmap == null || selectedBitmap == null) {
            return;
        }

        for (int i=0; i<number; ++i) {
            String txt = bubbles[i].getText();
            // The label is centred in the bubble's square using its measured width and the font
            // height, then lowered by textOffsetY.
            float txtX = bubbles[i].getX() + ((bubbles[i].getDiameter() - bubbles[i].getTextWidth())/2);
            float txtY = bubbles[i].getY() + ((bubbles[i].getDiameter() - bubbles[i].getTextHeight())/2) + textOffsetY;
            // Pressing swaps a bubble's look: the active bubble shows the normal image while
            // pressed and the selected image otherwise, and any other bubble shows the selected
            // image only while pressed.
            if (i == active) {
                if (i == downIndex) {
                    canvas.drawBitmap(normalBitmap, null, bubbles[i].getRect(), normalPaint);
                    canvas.drawText(txt, txtX, txtY, normalPaint);
                } else {
                    canvas.drawBitmap(selectedBitmap, null, bubbles[i].getRect(), selectedPaint);
                    canvas.drawText(txt, txtX, txtY, selectedPaint);
                }
            } else if (i == downIndex) {
                canvas.drawBitmap(selectedBitmap, null, bubbles[i].getRect(), selectedPaint);
                canvas.drawText(txt, txtX, txtY, selectedPaint);
            } else {
                canvas.drawBitmap(normalBitmap, null, bubbles[i].getRect(), normalPaint);
                canvas.drawText(txt, txtX, txtY, normalPaint);
            }

            // Positions advance after painting, so each frame draws the state computed during the
            // previous one.
            updateBubblesXY(i);
        }

        // Schedules the next frame period ms ahead; this rescheduling is what keeps the bubbles
        // moving.
        postInvalidateDelayed(period);
    }

    /**
     * Moves one bubble by stepAngle, shrinking it by stepDiameter on the first half turn and
     * growing it on the second; reaching 2π resets the angle to exactly 0.
     */
    private void updateBubblesXY(int i) {
        float a = bubbles[i].getAngle();
        a += stepAngle;
        if (a >= 2*Math.PI) {
            a = 0;
        }
        bubbles[i].setAngle(a);
        // 计算x,y坐标
        if (0<=a && a<Math.PI) {
            bubbles[i].setDiameter(bubbles[i].getDiameter()-stepDiameter);
        } else if (Math.PI<=a && a<2*Math.PI) {
            bubbles[i].setDiameter(bubbles[i].getDiameter()+stepDiameter);
        }

        calculatePoint(bubbles[i]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // An IllegalArgumentException from the handler falls back to the default View touch
        // handling.
        try {
            return onTouchEventExt(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return super.onTouchEvent(event);
        }

    }

    private boolean onTouchEventExt(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A press counts only inside a bubble's box; the parent is then told not to
                // intercept, so a scrolling container cannot take over the gesture.
                int index = findBubble(x, y);
                if (index != -1) {
                    downIndex = index;
                    ViewParent vp = getParent();
                    if (vp != null) {
                        vp.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                downIndex = -1; // no click: the rest is as for ACTION_UP
            // A click needs the release inside the same bubble that was pressed, and because
            // bubbles keep moving, the test uses their positions at release time.
            case MotionEvent.ACTION_UP: {
                int index = findBubble(x, y);
                if (index != -1 && index == downIndex) {
                    active = index;
                    inListener.onClick(index, bubbles[active].getText());
                }
                // Press state is cleared and the parent may intercept again whether or not a click
                // happened.
                downIndex = -1;

                ViewParent vp = getParent();
                if (vp != null) {
                    vp.requestDisallowInterceptTouchEvent(false);
                }
            }
            default:
                break;
        }

        // Every event is consumed, including moves and presses that miss all bubbles.
        return true;
    }

    /**
     * Returns the lowest index whose square box strictly contains the point, or -1; where boxes
     * overlap, the lower index wins even though higher indexes are drawn on top.
     */
    private int findBubble(float x, float y) {
        for (int i=0; i<bubbles.length; ++i) {
            BubbleInfo bubbleInfo = bubbles[i];
            if (bubbleInfo.getX() < x && x < bubbleInfo.getX()+bubbleInfo.getDiameter()
                    && bubbleInfo.getY() < y && y < bubbleInfo.getY()+bubbleInfo.getDiameter()) {
                return i;
            }
        }
        return -1;
    }

    public interface OnClickListener {
        void onClick(int id, String text);
    }

    /**
     * Changes the selection without notifying the listener; it shows from the next frame drawn.
     */
    public void setActive(int active) {
        this.active = active;
    }

    public synchronized void setListener(OnClickListener listener) {
        this.listener = listener;
    }

}
