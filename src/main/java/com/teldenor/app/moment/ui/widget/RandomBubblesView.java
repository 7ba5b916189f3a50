/*
 * Shows floating bubble buttons: number bubbles, each an image with a label taken from the
 * comma-separated text attribute. Even-index bubbles wander inside the left half and odd-index
 * ones inside the right half; they bounce off the sides of their half while rising and re-enter
 * from below after leaving the top. onSizeChanged places the bubbles, and onDraw paints them and
 * moves them one step every period milliseconds. A press that lifts on the same bubble marks it
 * active and reports its index and label to the registered listener. Both images must be set
 * before anything is drawn.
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

public class RandomBubblesView extends View {

    private final String TAG = "RandomBubblesView";

    /**
     * Receives the bubble index and its label; the label is empty for bubbles without a matching
     * text entry.
     */
    public interface OnClickListener {
        public void onClick(int index, String text);
    }

    private Context context = null;

    private Paint normalPaint = new Paint();
    private Paint selectedPaint = new Paint();
    private int width = 0;
    private int height = 0;

    // 刷新周期
    private int period = 0;
    // 气泡的数量
    private int number = 0;
    // 气泡的文字
    private String text = "";
    // 气泡的直径
    private float diameter = 0f;
    // 气泡在X轴每刷新一次移动的最大值
    private float maxStepX = 0f;
    // 气泡在Y轴每刷新一次移动的最大值
    private float maxStepY = 0f;
    // 文字尺寸
    private float textSize = 0f;
    // 文字颜色
    private int textNormalColor = 0;
    /**
     * Color of selectedPaint, used for text drawn over the selected image.
     */
    private int textSelectedColor = 0;
    // 文字高度
    private float textHeight = 0f;
    // 文字的Y轴偏移
    private float textOffsetY = 0;

    /**
     * Allocated in init with number slots; the entries are created in onSizeChanged and recreated
     * on every size change.
     */
    private BubbleInfo[] bubbles = null;

    private Bitmap normalBitmap = null;
    private Bitmap selectedBitmap = null;

    /**
     * Index of the bubble under the current press, or -1; reset on every up or cancel.
     */
    private int downIndex = -1;
    /**
     * Index of the last clicked or externally set bubble, or -1 for none.
     */
    private int active = -1;

    private OnClickListener listener = null;

    public RandomBubblesView(Context context) {
        super(context);
        init(context, null);
    }

    public RandomBubblesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RandomBubblesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray ta =
                context.obtainStyledAttributes(attrs, R.styleable.BubblesView);

        // styleable indices: 0 period, 1 number, 2 text, 3 textSize, 4 textNormalColor,
        // 5 textSelectedColor, 6 textOffsetY, 7 diameter, 8 maxStepX, 9 maxStepY
        this.period = ta.getInt(0, 10);
        this.number = ta.getInt(1, 1);
        // Null when the attribute is absent; onSizeChanged then gives every bubble an empty label.
        this.text = ta.getString(2);
        this.textSize = ta.getDimension(3, 16f);
        this.textNormalColor = ta.getColor(4, getResources().getColor(R.color.gradientBtnTxtColor));
        this.textSelectedColor = ta.getColor(5, getResources().getColor(R.color.gradientBtnSelectedTxtColor));
        this.textOffsetY = ta.getDimension(6, 14f);
        // Diameter and step limits are read as dp and converted to pixels at the end of init.
        this.diameter = ta.getFloat(7, 85f);
        this.maxStepX = ta.getFloat(8, 1f);
        this.maxStepY = ta.getFloat(9, 1f);

        ta.recycle();

        this.normalPaint.setColor(this.textNormalColor);
        this.normalPaint.setAntiAlias(true);
        this.normalPaint.setFilterBitmap(true);
        this.normalPaint.setDither(true);
        this.normalPaint.setStyle(Paint.Style.FILL);
        this.normalPaint.setStrokeCap(Paint.Cap.ROUND);

        this.selectedPaint.setColor(this.textSelectedColor);
        this.selectedPaint.setAntiAlias(true);
        this.selectedPaint.setFilterBitmap(true);
        this.selectedPaint.setDither(true);
        this.selectedPaint.setStyle(Paint.Style.FILL);
        this.selectedPaint.setStrokeCap(Paint.Cap.ROUND);

        this.bubbles = new BubbleInfo[this.number];
        this.diameter = DisplayUtils.dip2px(context, this.diameter);
        this.maxStepX = DisplayUtils.dip2px(context, this.maxStepX);
        this.maxStepY = DisplayUtils.dip2px(context, this.maxStepY);
    }

    /**
     * onDraw skips drawing and stops the animation while either image is null, including after
     * detaching recycles them, so both setters are needed again before reuse.
     */
    public void setNormalBitmap(int resId) {
        this.normalBitmap = MyBitmap.decode(this.context, resId);
    }

    public void setSelectedBitmap(int resId) {
        this.selectedBitmap = MyBitmap.decode(this.context, resId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i(TAG, "onSizeChanged start");
        super.onSizeChanged(w,h, oldw, oldh);

        this.normalPaint.setTextSize(this.textSize);
        this.selectedPaint.setTextSize(this.textSize);
        this.textHeight = DisplayUtils.getFontHeight(this.textSize);
        this.width = this.getWidth();
        this.height = this.getHeight();

        String[] texts = null;
        if (this.text != null) {
            texts = this.text.split(",");
        }

        // Rows hold two bubbles: i / 2 picks the row and rows are 1.5 × diameter apart, so
        // diameter 100 puts bubbles 4 and 5 at y 300.
        for (int i = 0; i < this.number; i++) {
            String btnText = "";
            if (texts != null && i < texts.length) {
                btnText = texts[i];
            }
            float randomX = 0;
            // The random x keeps the bubble wholly inside its half: [0, width/2 - diameter) for
            // even i, shifted by width/2 for odd i.
            if (i % 2 == 0) {
                randomX = (float) (Math.random() * (this.width / 2.0 - this.diameter));
            } else {
                randomX = (float) (this.width / 2) + (float) (Math.random() * (this.width / 2.0 - this.diameter));
            }
            float stepX = (float) (2.0 * this.maxStepX * Math.random() - this.maxStepX);
            // Steps are stored as ints, so magnitudes below 1 are pushed to ±1 to keep every
            // bubble moving sideways; e.g. 0.4 becomes 1, -0.7 becomes -1, and 2.6 truncates to 2.
            if (0.0f <= stepX && stepX < 1.0f) {
                stepX = 1.0f;
            } else if (-1.0f < stepX && stepX < 0.0f) {
                stepX = -1.0f;
            }

            // Every bubble rises by the same int step, -maxStepY/2 truncated; a maxStepY under 2
            // px gives 0 and no vertical motion.
            this.bubbles[i] = new BubbleInfo(this.diameter,
                    randomX,
                    (i / 2) * (this.diameter + this.diameter / 2.0f),
                    (int) (stepX),
                    (int) (-this.maxStepY / 2.0),
                    btnText,
                    this.normalPaint.measureText(btnText),
                    this.textHeight);
        }
        Log.i(TAG, "onSizeChanged end");
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.i(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        if (normalBitmap != null && !normalBitmap.isRecycled()) {
            normalBitmap.recycle();
            normalBitmap = null;
        }
        if (selectedBitmap != null && !selectedBitmap.isRecycled()) {
            selectedBitmap.recycle();
            selectedBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn and no next frame is posted unless the view is visible and both images
        // are set.
        if (getVisibility() == VISIBLE && normalBitmap != null && selectedBitmap != null) {
            for (int i = 0; i < this.number; i++) {
                String text = bubbles[i].getText();

                // The label is centred horizontally in the bubble; its baseline sits at the
                // vertical centre plus textOffsetY.
                float txtX = bubbles[i].getX() + (this.diameter - bubbles[i].getTextWidth()) / 2;
                float txtY = bubbles[i].getY() + (this.diameter - bubbles[i].getTextHeight()) / 2 + this.textOffsetY;
                // Pressing inverts a bubble's look: the active bubble shows the selected image
                // unless pressed, and any other bubble shows the normal image unless pressed.
                if (i == this.active) {
                    if (i == this.downIndex) {
                        canvas.drawBitmap(normalBitmap, null, bubbles[i].getRect(), normalPaint);
                        canvas.drawText(text, txtX, txtY, normalPaint);
                    } else {
                        canvas.drawBitmap(selectedBitmap, null, bubbles[i].getRect(), selectedPaint);
                        canvas.drawText(text, txtX, txtY, selectedPaint);
                    }
                } else {
                    if (i == this.downIndex) {
                        canvas.drawBitmap(selectedBitmap, null, bubbles[i].getRect(), selectedPaint);
                        canvas.drawText(text, txtX,
                                txtY, selectedPaint);
                    } else {
                        canvas.drawBitmap(normalBitmap, null, bubbles[i].getRect(), normalPaint);
                        canvas.drawText(text, txtX, txtY, normalPaint);
                    }
                }

                // The position advances after painting, so the step shows on the next frame.
                updateBubblesXY(i);
            }
            this.postInvalidateDelayed(this.period);
        }
    }


    private void updateBubblesXY(int i) {
        float x = bubbles[i].getX() + bubbles[i].getStepX();
        float y = bubbles[i].getY() + bubbles[i].getStepY();

        float leftX = 0;
        float rightX = 0;

        // Each bubble is confined to its half: reaching either side clamps x and reverses stepX;
        // e.g. with width 1080 and diameter 255, an even bubble's x stops at 540 - 255 = 285.
        if (i % 2 == 0) {
            leftX = 0;
            rightX = this.width / 2;
        } else {
            leftX = this.width / 2;
            rightX = this.width;
        }

        if (x >= rightX - this.diameter) {
            x = rightX - this.diameter;
            bubbles[i].setStepX(-bubbles[i].getStepX());
        } else if (x <= leftX) {
            x = leftX;
            bubbles[i].setStepX(-bubbles[i].getStepX());
        }

        // E.g. number 5 and diameter 100: three rows give 3 × 150 - 100 = 350, raised to height if
        // the view is taller; x is kept.
        if (y <= -this.diameter) {
            // bubble left the top edge: restart it below the lowest row, at least at the bottom of the view
            y = (this.number / 2 + this.number % 2) * (this.diameter + this.diameter / 2.0f) - this.diameter;
            if (y < this.height) {
                y = this.height;
            }
        }
        bubbles[i].setX(x);
        bubbles[i].setY(y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // An IllegalArgumentException from the custom handling is printed, and the event goes to
        // the default View handling instead.
        try {
            result = onTouchEventExt(event);
        } catch (java.lang.IllegalArgumentException ex) {
            ex.printStackTrace();
            result = super.onTouchEvent(event);
        }
        return result;
    }

    private boolean onTouchEventExt(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {

            // Presses off every bubble are ignored; on a bubble, the parent is asked not to
            // intercept, so a scrolling container does not take the gesture.
            case MotionEvent.ACTION_DOWN:
                int index0 = this.findBubble(x, y);
                if (index0 != -1) {
                    this.downIndex = index0;
                    ViewParent vp = this.getParent();
                    if (vp != null) {
                        vp.requestDisallowInterceptTouchEvent(true);
                    }
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                this.downIndex = -1; // no click: the rest is as for ACTION_UP
            case MotionEvent.ACTION_UP:
                int index = this.findBubble(x, y);
                // A click needs both down and up on the same bubble; after a cancel downIndex is
                // -1, so no click fires. The hit test uses current positions, so a bubble that
                // drifts away from the finger before release is not clicked.
                if (index != -1) {
                    if (index == this.downIndex) {
                        this.active = index;
                        // No invalidate here; the frame loop in onDraw repaints the new active
                        // state.
                        this.inListener.onClick(index, this.bubbles[this.active].getText());
                    }
                }

                this.downIndex = -1;

                ViewParent vp = this.getParent();
                if (vp != null) {
                    vp.requestDisallowInterceptTouchEvent(false);
                }

                break;
        }

        // Always consumes the event, so the view receives the rest of the gesture even when the
        // press missed every bubble.
        return true;
    }

    private int findBubble(float x, float y) {
        // Bounds are strict and the first match wins, so where bubbles overlap the lower index is
        // chosen.
        for (int i = 0; i < this.bubbles.length; i++) {
            BubbleInfo item = this.bubbles[i];
            if (item.getX() < x && x < item.getX() + item.getDiameter()
                    && item.getY() < y && y < item.getY() + item.getDiameter()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes effect on the next animation frame; no redraw is requested.
     */
    public void setActive(int active) {
        this.active = active;
    }


    /**
     * Forwards clicks while holding this view's lock, the same lock setListener takes, so a
     * listener swap and a click delivery do not interleave; does nothing when no listener is set.
     */
    private RandomBubblesView.OnClickListener inListener = new OnClickListener() {
        @Override
        public void onClick(int index, String text) {
            synchronized (RandomBubblesView.this) {
                if (RandomBubblesView.this.listener != null) {
                    RandomBubblesView.this.listener.onClick(index, text);
                }
            }
        }
    };

    public synchronized void setListener(RandomBubblesView.OnClickListener listener) {
        this.listener = listener;
    }
}
