/*
 * Keeps the fragment's SearchView in step with focus. Losing focus with an empty query collapses
 * the view and ends search mode.
 */
package com.solberix.fragments;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;

class SearchFocusListener implements View.OnFocusChangeListener {
	/**
	 * CallBack to search
	 */
	final OneOnOneFragment fragment;

	/**
	 * Constructor
	 */
	SearchFocusListener(OneOnOneFragment fragment) {
		this.fragment = fragment;
	}

	@SuppressLint("NewApi")
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// setIconified(false) runs only when the view is already expanded, so focusing a
			// collapsed view changes nothing.
			if (!fragment.searchView.isIconified()) {
				fragment.searchView.setIconified(false);
			}
		} else {
			if (TextUtils.isEmpty(fragment.searchView.getQuery())) {
				fragment.searchView.setIconified(true);
				fragment.isSearching = false;
			}
		}
	}
}
