/*
 * Defines only the constructor used for layout inflation, so this view can be declared in XML but
 * cannot be built from a Context alone.
 */
package com.solberix.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.tokenautocomplete.TokenCompleteTextView;

/**
 * The contact picker of the invite screen: typing a name offers the matching contacts, and each
 * picked one becomes a token.
 */
public class ContactsCompletionView extends TokenCompleteTextView {

	public ContactsCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
