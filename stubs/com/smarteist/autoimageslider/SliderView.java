// Stand-in for the image slider library (com.smarteist.autoimageslider.SliderView): a view for
// layouts that shows its adapter's pages one at a time. It shows the current page, made through
// the adapter's onCreateViewHolder/onBindViewHolder, shows it again when the adapter's data
// changes, moves to the next page every scroll-time seconds while auto-cycling, draws a dot per
// page in the indicator colours, and moves one page on a horizontal swipe.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SliderView extends FrameLayout {

    /** Auto-cycle directions: forward (wrapping), backward (wrapping), back and forth. */
    private static final int DIRECTION_RIGHT = 0;
    private static final int DIRECTION_LEFT = 1;
    private static final int DIRECTION_BACK_AND_FORTH = 2;

    private SliderViewAdapter adapter;
    private int currentPosition = 0;
    private int autoCycleDirection = DIRECTION_RIGHT;
    // In back-and-forth cycling, whether the next step goes forward.
    private boolean cyclingForward = true;
    private int scrollTimeInSec = 2;
    private boolean autoCycling = false;
    private int indicatorSelectedColor = Color.WHITE;
    private int indicatorUnselectedColor = Color.GRAY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showCurrentPage();
        }
    };

    private final Runnable cycleRunner = new Runnable() {
        @Override
        public void run() {
            cycleStep();
            handler.postDelayed(this, scrollTimeInSec * 1000L);
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSliderAdapter(SliderViewAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterObserver(dataObserver);
        }
        this.adapter = adapter;
        currentPosition = 0;
        cyclingForward = true;
        if (adapter != null) {
            adapter.registerObserver(dataObserver);
        }
        showCurrentPage();
    }

    public int getCurrentPagePosition() {
        return currentPosition;
    }

    public void setAutoCycleDirection(int direction) {
        this.autoCycleDirection = direction;
    }

    public void setIndicatorSelectedColor(int color) {
        this.indicatorSelectedColor = color;
        invalidate();
    }

    public void setIndicatorUnselectedColor(int color) {
        this.indicatorUnselectedColor = color;
        invalidate();
    }

    public void setScrollTimeInSec(int seconds) {
        this.scrollTimeInSec = seconds;
    }

    public void startAutoCycle() {
        handler.removeCallbacks(cycleRunner);
        autoCycling = true;
        handler.postDelayed(cycleRunner, scrollTimeInSec * 1000L);
    }

    public void stopAutoCycle() {
        autoCycling = false;
        handler.removeCallbacks(cycleRunner);
    }

    private int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private void cycleStep() {
        int count = getCount();
        if (count < 2) {
            return;
        }
        if (autoCycleDirection == DIRECTION_BACK_AND_FORTH) {
            if (cyclingForward && currentPosition >= count - 1) {
                cyclingForward = false;
            } else if (!cyclingForward && currentPosition <= 0) {
                cyclingForward = true;
            }
            currentPosition += cyclingForward ? 1 : -1;
        } else if (autoCycleDirection == DIRECTION_LEFT) {
            currentPosition = (currentPosition - 1 + count) % count;
        } else {
            currentPosition = (currentPosition + 1) % count;
        }
        showCurrentPage();
    }

    /** Replaces the shown page by a freshly made and bound page at the current position. */
    @SuppressWarnings("unchecked")
    private void showCurrentPage() {
        removeAllViews();
        int count = getCount();
        if (currentPosition > count - 1) {
            currentPosition = Math.max(count - 1, 0);
        }
        if (count > 0) {
            SliderViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(this);
            adapter.onBindViewHolder(holder, currentPosition);
            addView(holder.itemView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        invalidate();
    }

    /** A horizontal drag past the touch slop is taken from the page as a swipe. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
            default:
                return false;
        }
    }

    /** A swipe to the left shows the next page, to the right the previous one. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop) {
                    int target = currentPosition + (dx < 0 ? 1 : -1);
                    if (target >= 0 && target < getCount()) {
                        currentPosition = target;
                        showCurrentPage();
                        if (autoCycling) {
                            // The next automatic move comes a full period after the swipe.
                            startAutoCycle();
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /** The indicator: one dot per page over the bottom of the page. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getCount();
        if (count < 2) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 3 * density;
        float spacing = 12 * density;
        float startX = (getWidth() - (count - 1) * spacing) / 2f;
        float y = getHeight() - 10 * density;
        for (int i = 0; i < count; i++) {
            indicatorPaint.setColor(i == currentPosition ? indicatorSelectedColor : indicatorUnselectedColor);
            canvas.drawCircle(startX + i * spacing, y, radius, indicatorPaint);
        }
    }
}
