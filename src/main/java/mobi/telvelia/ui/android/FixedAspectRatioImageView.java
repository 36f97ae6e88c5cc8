/*
 * Lets the ImageView measure itself normally, then keeps the measured width and replaces the
 * height using the ratio. setRatio changes the ratio and asks for a new layout.
 */
package mobi.telvelia.ui.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its measured width by a fixed ratio.
 */
public class FixedAspectRatioImageView extends ImageView {

    int ratioWidth = 1;
    int ratioHeight = 1;

    public FixedAspectRatioImageView(Context context) {
        super(context);
    }

    public FixedAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(int width, int height) {
        this.ratioWidth = width;
        this.ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Integer maths with truncation: a width of 1080 with a 16:9 ratio gives 9720 / 16 = 607.
        // ratioWidth must not be zero.
        setMeasuredDimension(width, width * ratioHeight / ratioWidth);
    }
}
