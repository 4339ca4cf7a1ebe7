/*
 * Builds a dialog on the platform AlertDialog from options gathered by the nested Builder. The
 * constructor picks one body (a custom layout, an indeterminate progress bar, a flat list or a
 * sectioned list) and adds a button for each non-empty button text. show() then attaches click
 * handlers that pass button clicks to the callbacks and dismiss the dialog when autoDismiss is on.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.afollestad:material-dialogs (MaterialDialog). No served version has the
 * sectioned list (pinnedItems, pinnedItemsCallback, PinnedListCallback) the app calls, so this
 * holds the members the app uses, built on the platform's android.app.AlertDialog. The buttons are
 * the AlertDialog's own (getButton(DialogInterface.BUTTON_*)); lists are a ListView set as the
 * dialog's view.
 */
public class MaterialDialog extends AlertDialog {

    private final Builder mBuilder;
    private View mCustomView;
    private ListView mListView;

    protected MaterialDialog(Builder builder) {
        super(builder.mContext);
        mBuilder = builder;
        Context context = builder.mContext;
        if (builder.mTitle != null) {
            setTitle(builder.mTitle);
        }
        if (builder.mContent != null) {
            setMessage(builder.mContent);
        }
        setCancelable(builder.mCancelable);
        if (builder.mCustomViewRes != 0) {
            mCustomView = LayoutInflater.from(context).inflate(builder.mCustomViewRes, null);
            if (builder.mWrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(mCustomView);
                setView(scrollView);
            } else {
                setView(mCustomView);
            }
        } else if (builder.mProgress) {
            ProgressBar progressBar = builder.mHorizontalProgress
                    ? new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
                    : new ProgressBar(context);
            progressBar.setIndeterminate(true);
            setView(progressBar);
        } else if (builder.mItems != null) {
            setView(buildItemList(context));
        } else if (builder.mPinnedItems != null) {
            setView(buildPinnedList(context));
        }
        addButton(BUTTON_POSITIVE, builder.mPositiveText);
        addButton(BUTTON_NEUTRAL, builder.mNeutralText);
        addButton(BUTTON_NEGATIVE, builder.mNegativeText);
    }

    private void addButton(int which, CharSequence text) {
        // An empty text means no button
        if (text != null && text.length() > 0) {
            setButton(which, text, (DialogInterface.OnClickListener) null);
        }
    }

    private ListView buildItemList(Context context) {
        mListView = new ListView(context);
        final boolean multi = mBuilder.mMultiChoiceCallback != null;
        mListView.setAdapter(new ArrayAdapter<>(context, multi
                ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1,
                mBuilder.mItems));
        if (multi) {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            if (mBuilder.mPreselection != null) {
                for (Integer i : mBuilder.mPreselection) {
                    mListView.setItemChecked(i, true);
                }
            }
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (multi) {
                    // A false answer from the callback refuses the change
                    if (mBuilder.mAlwaysCallMultiChoice && !callMultiChoice()) {
                        mListView.setItemChecked(position, !mListView.isItemChecked(position));
                    }
                    return;
                }
                if (mBuilder.mAutoDismiss) {
                    dismiss();
                }
                if (mBuilder.mListCallback != null) {
                    mBuilder.mListCallback.onSelection(MaterialDialog.this, view, position, mBuilder.mItems[position]);
                }
            }
        });
        return mListView;
    }

    private ListView buildPinnedList(Context context) {
        // Flattened rows: a section header (index -1 in section) followed by its items
        final List<int[]> rows = new ArrayList<>();
        final List<CharSequence> texts = new ArrayList<>();
        for (int s = 0; s < mBuilder.mPinnedItems.size(); s++) {
            Pair<String, List<String>> section = mBuilder.mPinnedItems.get(s);
            rows.add(new int[]{s, -1});
            texts.add(section.first);
            if (section.second != null) {
                for (int i = 0; i < section.second.size(); i++) {
                    rows.add(new int[]{s, i});
                    texts.add(section.second.get(i));
                }
            }
        }
        mListView = new ListView(context);
        mListView.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, texts) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return rows.get(position)[1] >= 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                boolean header = !isEnabled(position);
                view.setAllCaps(header);
                view.setAlpha(header ? 0.6f : 1f);
                return view;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mBuilder.mAutoDismiss) {
                    dismiss();
                }
                if (mBuilder.mPinnedCallback != null) {
                    int[] row = rows.get(position);
                    mBuilder.mPinnedCallback.onSelection(MaterialDialog.this, view, row[0], row[1], texts.get(position));
                }
            }
        });
        return mListView;
    }

    private boolean callMultiChoice() {
        Integer[] which = getSelectedIndices();
        CharSequence[] text = new CharSequence[which.length];
        for (int i = 0; i < which.length; i++) {
            text[i] = mBuilder.mItems[which[i]];
        }
        return mBuilder.mMultiChoiceCallback.onSelection(this, which, text);
    }

    @Override
    public void show() {
        super.show();
        // The AlertDialog's buttons exist once it is shown; their clicks go to the ButtonCallback,
        // and the dialog closes only when autoDismiss is on.
        hookButton(BUTTON_POSITIVE);
        hookButton(BUTTON_NEUTRAL);
        hookButton(BUTTON_NEGATIVE);
    }

    private void hookButton(final int which) {
        Button button = getButton(which);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (which == BUTTON_POSITIVE && mBuilder.mMultiChoiceCallback != null && !mBuilder.mAlwaysCallMultiChoice) {
                    callMultiChoice();
                }
                ButtonCallback callback = mBuilder.mButtonCallback;
                if (callback != null) {
                    if (which == BUTTON_POSITIVE) {
                        callback.onPositive(MaterialDialog.this);
                    } else if (which == BUTTON_NEUTRAL) {
                        callback.onNeutral(MaterialDialog.this);
                    } else {
                        callback.onNegative(MaterialDialog.this);
                    }
                }
                if (mBuilder.mAutoDismiss) {
                    dismiss();
                }
            }
        });
    }

    public View getCustomView() {
        return mCustomView;
    }

    /** The checked rows of a multi-choice list, in order; null for any other dialog. */
    public Integer[] getSelectedIndices() {
        if (mBuilder.mMultiChoiceCallback == null) {
            return null;
        }
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < mBuilder.mItems.length; i++) {
            if (mListView.isItemChecked(i)) {
                selected.add(i);
            }
        }
        return selected.toArray(new Integer[selected.size()]);
    }

    public void clearSelectedIndices() {
        if (mBuilder.mMultiChoiceCallback == null) {
            throw new IllegalStateException("You can only use clearSelectedIndices() with multi choice list dialogs.");
        }
        mListView.clearChoices();
        mListView.invalidateViews();
    }

    /** Button clicks; each method does nothing unless overridden. */
    public static abstract class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }

        public void onNeutral(MaterialDialog dialog) {
        }
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface ListCallbackMultiChoice {
        /** Returns false to refuse the change (when called on every change). */
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    /** A tap in a sectioned list: the section, the index within that section and the row text. */
    public interface PinnedListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int section, int which, CharSequence text);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mContent;
        private CharSequence mPositiveText;
        private CharSequence mNeutralText;
        private CharSequence mNegativeText;
        private int mCustomViewRes;
        private boolean mWrapInScrollView;
        private boolean mProgress;
        private boolean mHorizontalProgress;
        private boolean mAutoDismiss = true;
        private boolean mCancelable = true;
        private CharSequence[] mItems;
        private ListCallback mListCallback;
        private Integer[] mPreselection;
        private ListCallbackMultiChoice mMultiChoiceCallback;
        private boolean mAlwaysCallMultiChoice;
        private List<Pair<String, List<String>>> mPinnedItems;
        private PinnedListCallback mPinnedCallback;
        private ButtonCallback mButtonCallback;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(int titleRes) {
            return title(mContext.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(mContext.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            mContent = content;
            return this;
        }

        /** An indeterminate progress (the only kind the app uses); the max is ignored. */
        public Builder progress(boolean indeterminate, int max) {
            // In this stub, progress(false, max) stores false, so no progress bar is shown at all
            // and max is never used. The library instead shows a determinate horizontal bar whose
            // maximum is max.
            mProgress = indeterminate;
            return this;
        }

        public Builder progressIndeterminateStyle(boolean horizontal) {
            mHorizontalProgress = horizontal;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            mAutoDismiss = autoDismiss;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder positiveText(int textRes) {
            mPositiveText = mContext.getText(textRes);
            return this;
        }

        public Builder neutralText(int textRes) {
            return neutralText(mContext.getText(textRes));
        }

        public Builder neutralText(CharSequence text) {
            mNeutralText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            mNegativeText = mContext.getText(textRes);
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            mButtonCallback = callback;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            mCustomViewRes = layoutRes;
            mWrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder items(CharSequence... items) {
            mItems = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            mListCallback = callback;
            return this;
        }

        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            mPreselection = selectedIndices;
            mMultiChoiceCallback = callback;
            return this;
        }

        /** The multi-choice callback hears every change instead of only the positive button. */
        public Builder alwaysCallMultiChoiceCallback() {
            mAlwaysCallMultiChoice = true;
            return this;
        }

        /** A list in sections: each pair is a section title and its rows. */
        public Builder pinnedItems(List<Pair<String, List<String>>> sections) {
            mPinnedItems = sections;
            return this;
        }

        public Builder pinnedItemsCallback(PinnedListCallback callback) {
            mPinnedCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
