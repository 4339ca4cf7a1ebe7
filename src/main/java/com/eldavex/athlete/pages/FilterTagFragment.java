/*
 * Shows a dialog that lists custom tags grouped by the upper-cased first letter of their names and
 * lets the user pick one. onCreate builds the section titles and the letter-to-tags map from the
 * arguments once. The adapter reads them together with the current search text, so the list shows
 * either one row per section or, while text is entered, a single row holding mMatchingTags, which
 * onTextChanged rebuilds on each change. Tapping a label maps its row and column back to a tag,
 * hands it to the host activity through DialogDismissListener and dismisses the dialog.
 */
package com.eldavex.athlete.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.AutoLabelUISettings;
import com.eldavex.athlete.R;
import com.eldavex.network.models.CustomTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class FilterTagFragment
extends DialogFragment implements TextWatcher {

	public static final String EXTRA_ALL_TAGS = "all_tags";

	@Bind(R.id.search_tag) public EditText mSearchView;
	@Bind(R.id.listview) public ListView mListView;
	@Bind(R.id.custom_tag_selected) public AutoLabelUI mSelectedTagsView;
	@Bind(R.id.search_clear) public ImageButton mClearView;
	@Bind(R.id.cancel) public TextView mCancelView;
	@Bind(R.id.done) public TextView mDoneView;

	/**
	 * Static, so it is shared by every instance. onCreate reloads it each time, and it must be set
	 * before getView runs because new rows apply it to their section title.
	 */
	private static Typeface mSectionTitleTypeface;
	private List<CustomTag> mAllCustomTags;
	private CustomTagAdapter mAdapter;
	/**
	 * Keyed by section letter. A HashMap keeps no order, so mCustomTagSectionTitles holds the same
	 * keys in first-seen order and positions are looked up through that list.
	 */
	private Map<Character, List<CustomTag>> mCustomTagListMap;
	private List<Character> mCustomTagSectionTitles;
	/**
	 * Null until the first text change. Each change replaces it with the unselected tags whose
	 * names contain the search text, ignoring case.
	 */
	private List<CustomTag> mMatchingTags;

	/**
	 * Cached as each row view's tag, so recycled rows skip the findById lookups.
	 */
	private static class ViewHolder {
		TextView sectionTitleView;
		FrameLayout tagsLayoutView;
	}

	private class CustomTagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// With search text the list has a single row of matches: three sections give 3 rows
			// while the box is empty and 1 row once "sp" is typed.
			String filterString = mSearchView.getText().toString().trim();
			return TextUtils.isEmpty(filterString) ? mCustomTagListMap.size() : 1;
		}

		@Override
		public Object getItem(int position) {
			// The guard makes positions beyond the titles list return null instead of throwing. In
			// search mode getView does not use the returned list.
			if (mCustomTagSectionTitles != null && mCustomTagSectionTitles.size() > position) {
				return mCustomTagListMap.get(mCustomTagSectionTitles.get(position));
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.r_custom_tags, parent, false);
				holder.sectionTitleView = ButterKnife.findById(convertView, R.id.custom_tag_title);
				holder.sectionTitleView.setTypeface(mSectionTitleTypeface);
				holder.tagsLayoutView = ButterKnife.findById(convertView, R.id.custom_tag_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reset custom tag layout
			holder.tagsLayoutView.removeAllViews();

			// Create auto-label layout for this view
			AutoLabelUI autoLabelUI;
			autoLabelUI = new AutoLabelUI(getActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			autoLabelUI.setLayoutParams(params);
			holder.tagsLayoutView.addView(autoLabelUI);

			// Set AutoLabelUI structure
			AutoLabelUISettings autoLabelUISettings = new AutoLabelUISettings.Builder()
					.withMaxLabels(100)
					.withShowCross(false)
					.withLabelsClickables(true)
					.withTextColor(android.R.color.white)
					.withTextSize(R.dimen.text_size_xsmall)
					.withBackgroundRes(R.drawable.custom_tag_label_selected_background)
					.build();
			autoLabelUI.setSettings(autoLabelUISettings);

			// Set listener on label view
			setListLabelListeners(autoLabelUI);

			// Check if text exists in search view as then, display only matching tags
			String filterString = mSearchView.getText().toString().trim();

			// Add labels to auto-label tag
			List<CustomTag> tagItems = (List<CustomTag>)getItem(position);
			if (TextUtils.isEmpty(filterString) && null != tagItems) {
				for (int i = 0; i < tagItems.size(); i++) {
					CustomTag tag = tagItems.get(i);
					if (!tag.isSelected) { // Don't show selected tags here
						// The row and column passed here are the section position and the index in
						// the full section list, not a count of shown labels. Skipped selected
						// tags therefore leave gaps, but the click listener still maps colPos to
						// the right tag: in section S holding [Soccer (selected), Speed], Speed
						// gets column 1, and mCustomTagListMap.get('S').get(1) returns it.
						autoLabelUI.addLabelWithBackground(tag.name, position, i, R.drawable.custom_tag_label_selected_background, false);
					}

				}

				holder.sectionTitleView.setText(Character.toString(mCustomTagSectionTitles.get(position)));

				// Hide section if it has no labels
				holder.sectionTitleView.setVisibility(autoLabelUI.getChildCount() > 0 ? View.VISIBLE : View.GONE);
				holder.tagsLayoutView.setVisibility(autoLabelUI.getChildCount() > 0 ? View.VISIBLE : View.GONE);
			} else {
				holder.sectionTitleView.setVisibility(View.VISIBLE);
				holder.tagsLayoutView.setVisibility(View.VISIBLE);
				if (null != mMatchingTags && mMatchingTags.size() > 0) {
					for (int i = 0; i < mMatchingTags.size(); i++) {
						CustomTag tag = mMatchingTags.get(i);
						if (!tag.isSelected) { // Don't show selected tags here
							// The row is always 0 here and the column is the index into
							// mMatchingTags, which is what the click listener reads in search
							// mode.
							autoLabelUI.addLabelWithBackground(tag.name, 0, i, R.drawable.custom_tag_label_selected_background, false);
						}
					}
				}
				// When no label was added, the row still shows, with the no-match text as its
				// title.
				holder.sectionTitleView.setText(autoLabelUI.getChildCount() > 0 ? R.string.custom_tags_matching_tags : R.string.custom_tags_no_matching_tags);
			}

			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSectionTitleTypeface = TypefaceUtils.load(getActivity().getAssets(), "KODIN-Bold.otf");

		// Requires an arguments bundle. A null list is taken as no tags, so it yields no sections.
		mAllCustomTags = getArguments().getParcelableArrayList(EXTRA_ALL_TAGS);
		if (null == mAllCustomTags) {
			mAllCustomTags = new ArrayList<>();
		}

		// Create section headers
		mCustomTagSectionTitles = new ArrayList<Character>();
		mCustomTagListMap = new HashMap<Character, List<CustomTag>>();
		Character currentSectionTitle;

		if (null != mAllCustomTags) {
			for (CustomTag tag : mAllCustomTags) {

				// Split created tags in sections wrt texts in them
				currentSectionTitle = Character.toUpperCase(tag.name.trim().charAt(0));

				// The first tag for a letter creates that letter's list and appends the letter to
				// the titles, so sections follow the order the tags arrive in. For example,
				// soccer, agility, speed give titles [S, A], with S holding soccer and speed.
				if (!mCustomTagListMap.containsKey(currentSectionTitle)) {

					List<CustomTag> tagList = new ArrayList<>();
					tagList.add(tag);
					mCustomTagListMap.put(currentSectionTitle, tagList);

					// Add section header
					mCustomTagSectionTitles.add(currentSectionTitle);
				} else {
					mCustomTagListMap.get(currentSectionTitle).add(tag);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout container.
		View view = inflater.inflate(R.layout.f_custom_tags_create, container, false);
		ButterKnife.bind(this, view);

		// Remove title for dialog fragment
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Resizes the dialog when the keyboard opens so the list stays in view above it.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mAdapter = new CustomTagAdapter();
		mListView.setAdapter(mAdapter);
		// The fragment itself is the watcher, and only onTextChanged does any work.
		mSearchView.addTextChangedListener(this);
		mClearView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clearView) {

				// Clear search text
				mSearchView.setText("");

				// Handle visibility of clear button
				clearView.setVisibility(View.GONE);
			}
		});

		// Hide buttons on top
		mCancelView.setVisibility(View.GONE);
		mDoneView.setVisibility(View.GONE);
		mSelectedTagsView.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Clear the selected state of all tags
		for (CustomTag tag : mAllCustomTags) {
			tag.isSelected = false;
		}
		super.onDestroyView();
	}

	@Override
	public void dismiss() {
		// Hide keyboard
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

		super.dismiss();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear button shows only when the trimmed text is non-empty.
		mClearView.setVisibility(TextUtils.isEmpty(s.toString().trim()) ? View.GONE : View.VISIBLE);

		// Update tag list
		mMatchingTags = new ArrayList<CustomTag>();
		for (CustomTag tag : mAllCustomTags) {
			// A case-insensitive substring test on trimmed values: "sp" matches both "Speed" and
			// "Wasp". Empty text matches every unselected tag, but getCount then switches to
			// sections, so that list is not shown.
			if (tag.name.trim().toLowerCase().contains(s.toString().trim().toLowerCase()) && !tag.isSelected) {
				mMatchingTags.add(tag);
			}
		}

		// Redraws the rows, which re-read the search text to choose between section mode and
		// search mode.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void afterTextChanged(Editable s) { }

	private void setListLabelListeners(AutoLabelUI autoLabelUI) {

		autoLabelUI.setOnLabelClickListener(new AutoLabelUI.OnLabelClickListener() {

			// Does nothing; only the overload that takes row and column positions acts.
			public void onClickLabel(View v) { }

			@Override
			public void onClickLabel(View labelView, int rowPos, int colPos) {
				// Update tags
				String filterString = mSearchView.getText().toString().trim();
				CustomTag selectedTag = null;

				// With text but no matches there are no labels to tap, so taps in search mode
				// always reach the mMatchingTags branch.
				if (!TextUtils.isEmpty(filterString) && null != mMatchingTags && mMatchingTags.size() > 0) {
					selectedTag = mMatchingTags.get(colPos);
				} else {
					Character sectionTitle = mCustomTagSectionTitles.get(rowPos);
					selectedTag = mCustomTagListMap.get(sectionTitle).get(colPos);
				}

				// Pass the selected tag to the activity
				((DialogDismissListener)getActivity()).handleDialogDismiss(selectedTag);
				dismiss();
			}
		});
	}

	public interface DialogDismissListener {
		void handleDialogDismiss(CustomTag tag);
	}

}
