/*
 * Stand-in for com.lantouzi:wheelview, which no registry here serves: a horizontal picker that
 * draws one mark per item with the selected item's label in the middle. Dragging moves the
 * selection (never below the minimum selectable index); the listener's onWheelItemChanged hears
 * each change of selection and onWheelItemSelected the selection where a drag ends.
 */
package com.lantouzi.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    /** Hears each change of selection, and the selection where a drag ends. */
    public interface OnWheelItemSelectedListener {
        void onWheelItemChanged(WheelView view, int position);

        void onWheelItemSelected(WheelView view, int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemWidth;
    private List<String> items = new ArrayList<>();
    private int markColor = Color.GRAY;
    private int highlightColor = Color.BLUE;
    private final int disabledColor = Color.LTGRAY;
    private int minSelectableIndex;
    private int selected;
    private float downX;
    private int downSelected;
    private OnWheelItemSelectedListener listener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemWidth = 16 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setItems(List<String> items) {
        this.items = items;
        selectIndex(selected);
    }

    public void setMarkColor(int color) {
        markColor = color;
        invalidate();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        invalidate();
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getDisabledColor() {
        return disabledColor;
    }

    public void setMinSelectableIndex(int index) {
        minSelectableIndex = index;
        selectIndex(selected);
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Selects an item; the index is kept between the minimum selectable index and the last item. */
    public void selectIndex(int index) {
        int clamped = Math.max(minSelectableIndex, Math.min(index, items.size() - 1));
        if (clamped != selected && clamped >= 0) {
            selected = clamped;
            if (listener != null) {
                listener.onWheelItemChanged(this, selected);
            }
        }
        invalidate();
    }

    public int getSelectedPosition() {
        return selected;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downSelected = selected;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Selection here jumps one item for every itemWidth the finger has moved since the
                // down event, with no scrolling animation or fling; the library's WheelView
                // scrolls and flings.
                selectIndex(downSelected + Math.round((downX - event.getX()) / itemWidth));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onWheelItemSelected(this, selected);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getWidth() / 2f;
        float h = getHeight();
        for (int i = 0; i < items.size(); i++) {
            float x = center + (i - selected) * itemWidth;
            if (x < 0 || x > getWidth()) {
                continue;
            }
            boolean current = i == selected;
            paint.setColor(current ? (isEnabled() ? highlightColor : disabledColor) : markColor);
            paint.setStrokeWidth(current ? 4 : 2);
            canvas.drawLine(x, h * 0.2f, x, current ? h * 0.6f : h * 0.45f, paint);
            if (current) {
                canvas.drawText(items.get(i), x, h * 0.9f, paint);
            }
        }
    }
}
