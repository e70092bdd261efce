/*
 * Checks that EmojiUtils.checkForUnSupportedEmoji turns escaped code sequences inside a string
 * into image spans, one per sequence in text order, each drawn from the drawable mapped to that
 * sequence.
 */
package com.solberix.emoji.mapping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;

import com.solberix.customemoji.R;
import com.solberix.emoji.custom.EmojiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiHashmapUnicodeToDrawableTest {

	@Test
	public void aKnownCodeShowsItsImageAndAnUnknownOneThePlaceholder() {
		Spanned text = (Spanned) EmojiUtils.checkForUnSupportedEmoji(RuntimeEnvironment.getApplication(),
				"hi \\uD83D\\uDE04\\uD83D\\uDE03 and \\u2764\\uFE0F or \\u0041");
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		// Four sequences give four spans; the last one has no mapped image and gets edit_pencil as
		// its placeholder.
		assertEquals(4, spans.length);
		// The shadow records the resource id each drawable was created from, so the assertions
		// compare ids rather than images.
		assertEquals(R.drawable.e1, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.e2, shadowOf(spans[1].getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.e173, shadowOf(spans[2].getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.edit_pencil, shadowOf(spans[3].getDrawable()).getCreatedFromResId());
	}
}
