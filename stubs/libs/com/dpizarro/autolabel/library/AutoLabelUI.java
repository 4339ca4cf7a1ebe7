/*
 * Lays labels out left to right and starts a new line when the next label would pass the right
 * padding, with a 4 dp gap between labels and between lines. onMeasure and onLayout apply the same
 * wrap test, so the laid-out rows match the measured height. Labels past the settings' maximum are
 * dropped without any notice.
 */
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the AutoLabelUI label view (com.dpizarro.autolabel, not served by any registry): a
 * row of labels that wraps onto new lines. Each label is a TextView with the settings' colour and
 * size and its own background; a click reports the row and column given when it was added.
 */
public class AutoLabelUI extends ViewGroup {

    private AutoLabelUISettings mSettings = new AutoLabelUISettings();
    private OnLabelClickListener mListener;

    public AutoLabelUI(Context context) {
        super(context);
    }

    public AutoLabelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSettings(AutoLabelUISettings settings) {
        mSettings = settings;
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        mListener = listener;
    }

    public void addLabelWithBackground(String text, final int rowPos, final int colPos, int backgroundRes, boolean selected) {
        if (getChildCount() >= mSettings.mMaxLabels) {
            return;
        }
        TextView label = new TextView(getContext());
        label.setText(text);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        label.setPadding(2 * pad, pad, 2 * pad, pad);
        if (mSettings.mTextColorRes != 0) {
            label.setTextColor(getResources().getColor(mSettings.mTextColorRes));
        }
        if (mSettings.mTextSizeRes != 0) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(mSettings.mTextSizeRes));
        }
        int background = backgroundRes != 0 ? backgroundRes : mSettings.mBackgroundRes;
        if (background != 0) {
            label.setBackgroundResource(background);
        }
        label.setSelected(selected);
        if (mSettings.mLabelsClickable) {
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClickLabel(v, rowPos, colPos);
                    }
                }
            });
        }
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int gap() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int gap = gap();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() + getPaddingRight() > maxWidth) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            usedWidth = Math.max(usedWidth, x - gap);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int height = y + lineHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(usedWidth + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int gap = gap();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w + getPaddingRight() > width) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    public interface OnLabelClickListener {
        void onClickLabel(View labelView, int rowPos, int colPos);
    }
}
