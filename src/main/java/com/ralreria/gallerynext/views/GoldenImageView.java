/*
 * An ImageView whose height follows its measured width by a factor of about 1.618. The
 * three-argument constructor reads an optional orientation from XML. onMeasure then divides the
 * width by that factor in horizontal mode and multiplies by it otherwise.
 */
package com.ralreria.gallerynext.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralreria.gallerynext.R;

final class GoldenImageView extends ImageView {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mOrientation = HORIZONTAL;

    public GoldenImageView(final Context context) {
        this(context, null);
    }

    public GoldenImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoldenImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.GoldenRectangle, defStyle, 0);
        // -1 marks the attribute as absent, so the view keeps the HORIZONTAL default.
        int orientation = a.getInt(R.styleable.GoldenRectangle_orientation, -1);
        a.recycle();
        if (orientation >= 0) {
            setOrientation(orientation);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height comes only from the measured width. For a width of 1000 px, horizontal gives 618
        // and any other orientation value gives 1618.
        if (mOrientation == HORIZONTAL) {
            setMeasuredDimension(getMeasuredWidth(),
                    (int) (getMeasuredWidth() / 1.61803398875));
        } else {
            setMeasuredDimension(getMeasuredWidth(),
                    (int) (getMeasuredWidth() * 1.61803398875));
        }
    }

    public void setOrientation(final int orientation) {
        // A new layout pass is requested only when the value actually changes.
        if (mOrientation != orientation) {
            mOrientation = orientation;
            requestLayout();
        }
    }

    public int getOrientation() {
        return mOrientation;
    }
}
