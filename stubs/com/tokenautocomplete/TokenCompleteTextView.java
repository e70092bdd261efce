/*
 * Stand-in for the token text view library (com.tokenautocomplete), which no registry serves as a
 * plain jar: a text field that completes from its adapter and turns each picked item into a token
 * (the item's text, marked); getObjects() lists the items whose tokens are in the text.
 */
package com.tokenautocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class TokenCompleteTextView extends MultiAutoCompleteTextView {

	public enum TokenClickStyle { None, Delete }

	public interface TokenListener {
		void onTokenAdded(Object token);

		void onTokenRemoved(Object token);
	}

	/** Marks a picked item's text */
	private static class TokenSpan extends BackgroundColorSpan {
		final Object token;

		TokenSpan(Object token) {
			super(0x332196F3);
			this.token = token;
		}
	}

	private final Tokenizer tokenizer = new CommaTokenizer();
	private boolean allowDuplicates = true;
	private TokenListener listener;
	private TokenClickStyle clickStyle = TokenClickStyle.None;
	private Object selectedObject;

	public TokenCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(tokenizer);
	}

	public void allowDuplicates(boolean allow) {
		allowDuplicates = allow;
	}

	public void setTokenListener(TokenListener listener) {
		this.listener = listener;
	}

	public void setTokenClickStyle(TokenClickStyle style) {
		clickStyle = style;
	}

	/** The items whose tokens are in the text, in text order */
	public List<Object> getObjects() {
		final Editable text = getText();
		TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
		Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
		List<Object> objects = new ArrayList<Object>();
		for (TokenSpan span : spans) {
			objects.add(span.token);
		}
		return objects;
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		selectedObject = selectedItem;
		return super.convertSelectionToString(selectedItem);
	}

	/** The picked item's token takes the place of what was typed for it */
	@Override
	protected void replaceText(CharSequence text) {
		Editable editable = getText();
		int end = getSelectionEnd();
		int start = tokenizer.findTokenStart(editable, end);
		editable.delete(start, end);
		if (allowDuplicates || !getObjects().contains(selectedObject)) {
			SpannableString token = new SpannableString(tokenizer.terminateToken(text));
			token.setSpan(new TokenSpan(selectedObject), 0, token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			editable.insert(start, token);
			if (listener != null) {
				listener.onTokenAdded(selectedObject);
			}
		}
	}

	/** With TokenClickStyle.Delete a tap on a token removes it */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (clickStyle == TokenClickStyle.Delete && event.getAction() == MotionEvent.ACTION_UP) {
			Editable text = getText();
			int offset = getOffsetForPosition(event.getX(), event.getY());
			for (TokenSpan span : text.getSpans(offset, offset, TokenSpan.class)) {
				int start = text.getSpanStart(span);
				int end = text.getSpanEnd(span);
				text.removeSpan(span);
				text.delete(start, end);
				if (listener != null) {
					listener.onTokenRemoved(span.token);
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
