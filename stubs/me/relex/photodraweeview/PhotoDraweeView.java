/*
 * Stand-in for me.relex:photodraweeview, which no registry here serves: a SimpleDraweeView that
 * keeps the size of the loaded image and reports taps (a touch that ends where it began, within
 * the tap timeout) to its tap listener. Zooming is not reproduced.
 */
package me.relex.photodraweeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private OnViewTapListener tapListener;
    private float downX;
    private float downY;
    private long downTime;
    public int imageWidth;
    public int imageHeight;

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size of the image shown. */
    public void update(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downTime = event.getEventTime();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && tapListener != null
                && Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop
                && event.getEventTime() - downTime < ViewConfiguration.getTapTimeout() * 4) {
            tapListener.onViewTap(this, event.getX(), event.getY());
        }
        super.onTouchEvent(event);
        return true;
    }
}
