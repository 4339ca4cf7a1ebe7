package com.dpizarro.autolabel.library;

/**
 * Stand-in for the settings of the AutoLabelUI label view (com.dpizarro.autolabel, not served by
 * any registry): the label limit, clickability, text colour and size (resource ids) and the
 * labels' background drawable. The cross icon is not offered (the app turns it off).
 */
public class AutoLabelUISettings {

    int mMaxLabels = Integer.MAX_VALUE;
    boolean mLabelsClickable = true;
    int mTextColorRes;
    int mTextSizeRes;
    int mBackgroundRes;

    public static final class Builder {
        private final AutoLabelUISettings mSettings = new AutoLabelUISettings();

        public Builder withMaxLabels(int maxLabels) {
            mSettings.mMaxLabels = maxLabels;
            return this;
        }

        /** Accepted for the callers; labels never show a cross. */
        public Builder withShowCross(boolean showCross) {
            return this;
        }

        public Builder withLabelsClickables(boolean clickable) {
            mSettings.mLabelsClickable = clickable;
            return this;
        }

        public Builder withTextColor(int colorRes) {
            mSettings.mTextColorRes = colorRes;
            return this;
        }

        public Builder withTextSize(int dimenRes) {
            mSettings.mTextSizeRes = dimenRes;
            return this;
        }

        public Builder withBackgroundRes(int drawableRes) {
            mSettings.mBackgroundRes = drawableRes;
            return this;
        }

        public AutoLabelUISettings build() {
            return mSettings;
        }
    }
}
