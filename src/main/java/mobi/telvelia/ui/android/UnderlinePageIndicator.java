/*
 * Draws one filled rectangle in the accent colour. Its width is the padded width split evenly by
 * the page count, and its left edge slides with the current page plus the scroll fraction. update
 * sets the count and page, the two pager callbacks move it, and each of them invalidates to
 * redraw.
 */
package mobi.telvelia.ui.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import mobi.telvelia.R;

/**
 * A line under the pager, one page wide, that follows the pager's position. The screen passes the
 * page count and the pager's moves in; it is not attached to the pager itself.
 */
public class UnderlinePageIndicator extends View {

    int pageCount;
    int currentPage;
    float pageOffset;
    Paint paint = new Paint();

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.color_accent));
    }

    public void update(int count, int current) {
        pageCount = count;
        currentPage = current;
        pageOffset = 0;
        invalidate();
    }

    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pages nothing is drawn, which also keeps the division below away from a zero
        // count.
        if (pageCount <= 0) return;
        float pageWidth = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / pageCount;
        // For example, 1000 pixels wide with no padding and 4 pages gives 250-pixel segments; page
        // 1 scrolled 0.4 of the way starts at 250 × 1.4 = 350.
        float left = getPaddingLeft() + pageWidth * (currentPage + pageOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }
}
