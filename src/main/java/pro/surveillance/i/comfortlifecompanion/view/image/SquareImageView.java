package pro.surveillance.i.comfortlifecompanion.view.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView whose sides are both the shorter of its measured width and height.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }
}
