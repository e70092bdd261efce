/*
 * Toggles a grid of smiley images against the soft keyboard for one message field. The grid is
 * built on the first show and reused after that. Tapping a smiley splices its map key into the
 * field's text at the cursor. The text is then re-rendered through EmojiUtils, and the cursor is
 * moved past the inserted code.
 */
package com.solberix.emoji.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solberix.emoji.mapping.EmojiHashmapUnicodeToDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The smiley keyboard of a chat screen: a grid of the emoji images in place of the soft
 * keyboard. A tapped smiley goes into the message field as its escaped code, drawn as its image.
 */
public class EmojiKeyboard {

	final EditText messageField;

	public EmojiKeyboard(EditText messageField) {
		this.messageField = messageField;
	}

	/** Shows the smileys in the layout and hides the soft keyboard, or the other way round */
	public void showKeyboard(RelativeLayout layout) {
		InputMethodManager input = (InputMethodManager) layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// A second call on a visible grid hides it and brings the soft keyboard back.
		if (layout.getVisibility() == View.VISIBLE) {
			layout.setVisibility(View.GONE);
			input.showSoftInput(messageField, 0);
			return;
		}
		input.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
		// The grid is added only once; later shows reuse the existing child.
		if (layout.getChildCount() == 0) {
			layout.addView(createGrid(layout.getContext()));
		}
		layout.setVisibility(View.VISIBLE);
	}

	private GridView createGrid(final Context context) {
		// Raw Map.Entry: keys are cast to String codes and values to Integer drawable ids.
		final List<Map.Entry> smileys = new ArrayList<Map.Entry>(EmojiHashmapUnicodeToDrawable.emojiMap.entrySet());
		// Sorting by resource id makes the grid order independent of the map's iteration order.
		Collections.sort(smileys, (first, second) -> ((Integer) first.getValue()).compareTo((Integer) second.getValue()));
		// 36 dp converted to pixels: a density of 2.0 gives 72-pixel cells.
		final int size = (int) (36 * context.getResources().getDisplayMetrics().density);
		GridView grid = new GridView(context);
		grid.setColumnWidth(size);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setAdapter(new ArrayAdapter<Map.Entry>(context, 0, smileys) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are reused as ImageViews. Layout params are set on every call
				// because newly created views have none.
				ImageView view = convertView == null ? new ImageView(context) : (ImageView) convertView;
				view.setLayoutParams(new GridView.LayoutParams(size, size));
				view.setImageResource((Integer) smileys.get(position).getValue());
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getSelectionStart returns -1 when the field has no cursor, so the value is
				// clamped to 0 and the code goes at the start.
				int cursor = Math.max(messageField.getSelectionStart(), 0);
				String code = (String) smileys.get(position).getKey();
				// Built from the field's current text, so anything typed earlier is kept around
				// the insertion.
				String text = new StringBuilder(messageField.getText()).insert(cursor, code).toString();
				messageField.setText(EmojiUtils.checkForUnSupportedEmoji(context, text));
				// Worked example: cursor 5 and a 6-character code put the cursor at 11, right
				// after the code.
				messageField.setSelection(cursor + code.length());
			}
		});
		return grid;
	}
}
