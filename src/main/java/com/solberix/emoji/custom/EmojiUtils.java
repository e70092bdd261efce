/*
 * Turns text that holds emoji as literal escape text (a backslash, the letter u and four hex
 * digits, sometimes several in a row) into something that shows images. convertTag rewrites that
 * escape text into HTML-style img tags with fixed names and turns newlines into br tags, after
 * first passing the message through unicodeToUTF. checkForUnSupportedEmoji and addSmileySpans keep
 * the text as it is and lay ImageSpan objects over the ranges found by one shared regular
 * expression. They take drawable resource ids from EmojiHashmapUnicodeToDrawable.emojiMap, keyed
 * by the exact matched text. All methods are static, keep no state of their own and need no call
 * order; the two span methods share only that map and the regex.
 */
package com.solberix.emoji.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.solberix.customemoji.R;
import com.solberix.emoji.mapping.EmojiHashmapUnicodeToDrawable;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and no fields, so it is never instantiated by this code. The span
 * methods only call get and entrySet on the emoji map and never write to it. The img-tag table in
 * convertTag is separate from that map, and nothing in this class ties the two together, so a code
 * added to one is not known to the other.
 */
public class EmojiUtils {

	/*
	 * Replaces escaped emoji code sequences with the matching img tags
	 */
	public static String convertTag(String message) {
		Pattern.quote("");

		// The UTF-8 round trip gives back the same text for well-formed input. Java's encoder
		// writes an unpaired surrogate char as a question mark, so such a char comes back as '?'.
		// The keys below are escape text made of plain ASCII characters, so this step does not
		// change which keys match. A null message comes back as null from unicodeToUTF and then
		// fails with NullPointerException on the next line.
		message = unicodeToUTF(message);

		// Newlines become br tags before the emoji passes. No key contains a newline and no tag
		// contains one, so this step could sit anywhere in the sequence. It rewrites only the line
		// feed itself, so a carriage return in front of it stays: the text a, CR, LF, b becomes a,
		// CR, <br>, b.
		message = message.replace("\n", "<br>");

		// people
		message = message.replace("\\uD83D\\uDE04", "<img src=\"e1\"/>");
		message = message.replace("\\uD83D\\uDE03", "<img src=\"e2\"/>");
		message = message.replace("\\uD83D\\uDE00", "<img src=\"e3\"/>");

		// Replacement text holds no backslash, so a tag written by one line can never be matched
		// by a later key. Each line therefore sees only escape text that earlier lines left alone,
		// and the order of the lines matters only where one key can occur inside text that another
		// key would also take.
		message = message.replace("\\uD83D\\uDE0A", "<img src=\"e4\"/>");
		// This key is two escapes, a character followed by the FE0F escape, so it fires only when
		// both are present. No other line in the method takes the first escape alone, so without
		// FE0F it stays as escape text in the result.
		message = message.replace("\\u263A\\uFE0F", "<img src=\"e5\"/>");
		message = message.replace("\\uD83D\\uDE09", "<img src=\"e6\"/>");

		// Every call rescans the whole current message, so a message of length n costs roughly n
		// times the number of replace lines, several hundred passes, even when it holds no escape
		// at all.
		message = message.replace("\\uD83D\\uDE0D", "<img src=\"e7\"/>");
		message = message.replace("\\uD83D\\uDE18", "<img src=\"e8\"/>");
		message = message.replace("\\uD83D\\uDE1A", "<img src=\"e9\"/>");
		message = message.replace("\\uD83D\\uDE17", "<img src=\"e10\"/>");
		message = message.replace("\\uD83D\\uDE19", "<img src=\"e11\"/>");

		message = message.replace("\\uD83D\\uDE1C", "<img src=\"e12\"/>");

		message = message.replace("\\uD83D\\uDE1D", "<img src=\"e13\"/>");
		message = message.replace("\\uD83D\\uDE1B", "<img src=\"e14\"/>");
		message = message.replace("\\uD83D\\uDE33", "<img src=\"e15\"/>");

		message = message.replace("\\uD83D\\uDE01", "<img src=\"e16\"/>");
		// Two-escape keys like these start with a high-surrogate escape and end with a
		// low-surrogate one. No key in the method starts with a low-surrogate escape, so a match
		// cannot begin on the second half of one pair and run into the next pair.
		message = message.replace("\\uD83D\\uDE14", "<img src=\"e17\"/>");

		message = message.replace("\\uD83D\\uDE0C", "<img src=\"e18\"/>");
		// These keys share the same first escape and differ only in the hex digits of the second.
		// A wrong hex digit points a line at another code or at none, and nothing in the method
		// checks the table.
		message = message.replace("\\uD83D\\uDE12", "<img src=\"e19\"/>");
		message = message.replace("\\uD83D\\uDE1E", "<img src=\"e20\"/>");
		message = message.replace("\\uD83D\\uDE23", "<img src=\"e21\"/>");
		message = message.replace("\\uD83D\\uDE22", "<img src=\"e22\"/>");
		message = message.replace("\\uD83D\\uDE02", "<img src=\"e23\"/>");
		message = message.replace("\\uD83D\\uDE2D", "<img src=\"e24\"/>");
		message = message.replace("\\uD83D\\uDE2A", "<img src=\"e25\"/>");

		message = message.replace("\\uD83D\\uDE25", "<img src=\"e26\"/>");

		message = message.replace("\\uD83D\\uDE30", "<img src=\"e27\"/>");
		message = message.replace("\\uD83D\\uDE05", "<img src=\"e28\"/>");
		message = message.replace("\\uD83D\\uDE13", "<img src=\"e29\"/>");
		message = message.replace("\\uD83D\\uDE29", "<img src=\"e30\"/>");
		message = message.replace("\\uD83D\\uDE2B", "<img src=\"e31\"/>");
		message = message.replace("\\uD83D\\uDE28", "<img src=\"e32\"/>");

		message = message.replace("\\uD83D\\uDE31", "<img src=\"e33\"/>");
		message = message.replace("\\uD83D\\uDE20", "<img src=\"e34\"/>");
		message = message.replace("\\uD83D\\uDE21", "<img src=\"e35\"/>");
		message = message.replace("\\uD83D\\uDE24", "<img src=\"e36\"/>");
		message = message.replace("\\uD83D\\uDE16", "<img src=\"e37\"/>");
		message = message.replace("\\uD83D\\uDE06", "<img src=\"e38\"/>");

		message = message.replace("\\uD83D\\uDE0B", "<img src=\"e39\"/>");
		message = message.replace("\\uD83D\\uDE37", "<img src=\"e40\"/>");

		message = message.replace("\\uD83D\\uDE0E", "<img src=\"e41\"/>");
		message = message.replace("\\uD83D\\uDE34", "<img src=\"e42\"/>");
		message = message.replace("\\uD83D\\uDE35", "<img src=\"e43\"/>");

		message = message.replace("\\uD83D\\uDE32", "<img src=\"e44\"/>");
		message = message.replace("\\uD83D\\uDE1F", "<img src=\"e45\"/>");

		message = message.replace("\\uD83D\\uDE26", "<img src=\"e46\"/>");

		message = message.replace("\\uD83D\\uDE27", "<img src=\"e47\"/>");
		message = message.replace("\\uD83D\\uDE08", "<img src=\"e48\"/>");
		// Tags in this block rise from e1 in line order while the second escape jumps between DExx
		// and DCxx values, so a tag number says nothing about the code. It is fixed only by which
		// line holds the key.
		message = message.replace("\\uD83D\\uDC7F", "<img src=\"e49\"/>");
		message = message.replace("\\uD83D\\uDE2E", "<img src=\"e50\"/>");
		message = message.replace("\\uD83D\\uDE2C", "<img src=\"e51\"/>");
		message = message.replace("\\uD83D\\uDE10", "<img src=\"e52\"/>");
		message = message.replace("\\uD83D\\uDE15", "<img src=\"e53\"/>");
		message = message.replace("\\uD83D\\uDE2F", "<img src=\"e54\"/>");

		message = message.replace("\\uD83D\\uDE36", "<img src=\"e55\"/>");
		message = message.replace("\\uD83D\\uDE07", "<img src=\"e56\"/>");

		message = message.replace("\\uD83D\\uDE0F", "<img src=\"e57\"/>");

		message = message.replace("\\uD83D\\uDE11", "<img src=\"e58\"/>");
		message = message.replace("\\uD83D\\uDC72", "<img src=\"e59\"/>");

		// Each line is its own literal pass with no ranges or lookup involved, so a code is
		// handled only if its exact escape text is written out in some line.
		message = message.replace("\\uD83D\\uDC73", "<img src=\"e60\"/>");
		message = message.replace("\\uD83D\\uDC6E", "<img src=\"e61\"/>");
		message = message.replace("\\uD83D\\uDC77", "<img src=\"e62\"/>");
		message = message.replace("\\uD83D\\uDC82", "<img src=\"e63\"/>");

		message = message.replace("\\uD83D\\uDC76", "<img src=\"e64\"/>");
		message = message.replace("\\uD83D\\uDC66", "<img src=\"e65\"/>");
		message = message.replace("\\uD83D\\uDC67", "<img src=\"e66\"/>");
		message = message.replace("\\uD83D\\uDC68", "<img src=\"e67\"/>");

		message = message.replace("\\uD83D\\uDC69", "<img src=\"e68\"/>");
		message = message.replace("\\uD83D\\uDC74", "<img src=\"e69\"/>");
		message = message.replace("\\uD83D\\uDC75", "<img src=\"e70\"/>");
		message = message.replace("\\uD83D\\uDC71", "<img src=\"e71\"/>");
		message = message.replace("\\uD83D\\uDC7C", "<img src=\"e72\"/>");
		message = message.replace("\\uD83D\\uDC78", "<img src=\"e73\"/>");
		message = message.replace("\\uD83D\\uDE3A", "<img src=\"e74\"/>");
		message = message.replace("\\uD83D\\uDE38", "<img src=\"e75\"/>");

		message = message.replace("\\uD83D\\uDE3B", "<img src=\"e76\"/>");
		message = message.replace("\\uD83D\\uDE3D", "<img src=\"e77\"/>");
		message = message.replace("\\uD83D\\uDE3C", "<img src=\"e78\"/>");

		message = message.replace("\\uD83D\\uDE40", "<img src=\"e79\"/>");
		message = message.replace("\\uD83D\\uDE3F", "<img src=\"e80\"/>");
		message = message.replace("\\uD83D\\uDE39", "<img src=\"e81\"/>");
		message = message.replace("\\uD83D\\uDE3E", "<img src=\"e82\"/>");
		// From here the tags come in swapped pairs, e84 above e83, e86 above e85 and so on. The
		// two-escape keys are distinct and the same length, so none can be found inside another,
		// and each tag still depends only on its key. The swapped order therefore changes no
		// output.
		message = message.replace("\\uD83D\\uDC79", "<img src=\"e84\"/>");
		message = message.replace("\\uD83D\\uDC7A", "<img src=\"e83\"/>");
		message = message.replace("\\uD83D\\uDE49", "<img src=\"e86\"/>");
		message = message.replace("\\uD83D\\uDE48", "<img src=\"e85\"/>");
		message = message.replace("\\uD83D\\uDC80", "<img src=\"e88\"/>");

		message = message.replace("\\uD83D\\uDE4A", "<img src=\"e87\"/>");
		message = message.replace("\\uD83D\\uDCA9", "<img src=\"e90\"/>");
		message = message.replace("\\uD83D\\uDC7D", "<img src=\"e89\"/>");
		message = message.replace("\\uD83D\\uDD25", "<img src=\"e91\"/>");
		message = message.replace("\\u2728", "<img src=\"e92\"/>");

		// This key begins with the D83C high half instead of D83D. To String.replace both are just
		// text, so keys with either high half can be mixed freely in any block.
		message = message.replace("\\uD83C\\uDF1F", "<img src=\"e93\"/>");
		message = message.replace("\\uD83D\\uDCAB", "<img src=\"e94\"/>");
		message = message.replace("\\uD83D\\uDCA5", "<img src=\"e95\"/>");
		message = message.replace("\\uD83D\\uDCA2", "<img src=\"e96\"/>");
		message = message.replace("\\uD83D\\uDCA6", "<img src=\"e97\"/>");
		message = message.replace("\\uD83D\\uDCA7", "<img src=\"e98\"/>");
		message = message.replace("\\uD83D\\uDCA4", "<img src=\"e99\"/>");

		message = message.replace("\\uD83D\\uDCA8", "<img src=\"e100\"/>");

		message = message.replace("\\uD83D\\uDC42", "<img src=\"e101\"/>");
		message = message.replace("\\uD83D\\uDC40", "<img src=\"e102\"/>");

		message = message.replace("\\uD83D\\uDC43", "<img src=\"e103\"/>");
		message = message.replace("\\uD83D\\uDC45", "<img src=\"e104\"/>");
		message = message.replace("\\uD83D\\uDC44", "<img src=\"e105\"/>");
		message = message.replace("\\uD83D\\uDC4D", "<img src=\"e106\"/>");

		message = message.replace("\\uD83D\\uDC4E", "<img src=\"e107\"/>");
		message = message.replace("\\uD83D\\uDC4C", "<img src=\"e108\"/>");
		message = message.replace("\\uD83D\\uDC4A", "<img src=\"e109\"/>");
		message = message.replace("\\u270A", "<img src=\"e110\"/>");
		message = message.replace("\\u270C\\uFE0F", "<img src=\"e111\"/>");
		message = message.replace("\\uD83D\\uDC4B", "<img src=\"e112\"/>");
		message = message.replace("\\u270B", "<img src=\"e113\"/>");

		message = message.replace("\\uD83D\\uDC50", "<img src=\"e114\"/>");
		message = message.replace("\\uD83D\\uDC46", "<img src=\"e115\"/>");
		message = message.replace("\\uD83D\\uDC47", "<img src=\"e116\"/>");
		message = message.replace("\\uD83D\\uDC49", "<img src=\"e117\"/>");
		message = message.replace("\\uD83D\\uDC48", "<img src=\"e118\"/>");
		message = message.replace("\\uD83D\\uDE4C", "<img src=\"e119\"/>");

		message = message.replace("\\uD83D\\uDE4F", "<img src=\"e120\"/>");
		// Another key that needs the FE0F escape behind its first escape. Text with the first
		// escape alone is not changed by this line.
		message = message.replace("\\u261D\\uFE0F", "<img src=\"e121\"/>");
		message = message.replace("\\uD83D\\uDC4F", "<img src=\"e122\"/>");
		message = message.replace("\\uD83D\\uDCAA", "<img src=\"e123\"/>");

		message = message.replace("\\uD83D\\uDEB6", "<img src=\"e124\"/>");
		message = message.replace("\\uD83C\\uDFC3", "<img src=\"e125\"/>");
		message = message.replace("\\uD83D\\uDC83", "<img src=\"e126\"/>");
		message = message.replace("\\uD83D\\uDC6B", "<img src=\"e127\"/>");
		message = message.replace("\\uD83D\\uDC6A", "<img src=\"e128\"/>");
		message = message.replace("\\uD83D\\uDC6C", "<img src=\"e129\"/>");
		message = message.replace("\\uD83D\\uDC6D", "<img src=\"e130\"/>");
		message = message.replace("\\uD83D\\uDC8F", "<img src=\"e131\"/>");
		message = message.replace("\\uD83D\\uDC91", "<img src=\"e132\"/>");
		message = message.replace("\\uD83D\\uDC6F", "<img src=\"e133\"/>");
		message = message.replace("\\uD83D\\uDE46", "<img src=\"e134\"/>");
		message = message.replace("\\uD83D\\uDE45", "<img src=\"e135\"/>");
		message = message.replace("\\uD83D\\uDC81", "<img src=\"e136\"/>");
		message = message.replace("\\uD83D\\uDE4B", "<img src=\"e137\"/>");
		message = message.replace("\\uD83D\\uDC86", "<img src=\"e138\"/>");
		message = message.replace("\\uD83D\\uDC87", "<img src=\"e139\"/>");
		message = message.replace("\\uD83D\\uDC85", "<img src=\"e140\"/>");
		message = message.replace("\\uD83D\\uDC70", "<img src=\"e141\"/>");
		message = message.replace("\\uD83D\\uDE4E", "<img src=\"e142\"/>");
		message = message.replace("\\uD83D\\uDE4D", "<img src=\"e143\"/>");
		message = message.replace("\\uD83D\\uDE47", "<img src=\"e144\"/>");
		// The swapped pairing goes on through this block (e146 above e145, e148 above e147). As
		// above, the output for each key depends only on the key, not on where its line sits.
		message = message.replace("\\uD83D\\uDC51", "<img src=\"e146\"/>");
		message = message.replace("\\uD83C\\uDFA9", "<img src=\"e145\"/>");
		message = message.replace("\\uD83D\\uDC5F", "<img src=\"e148\"/>");
		message = message.replace("\\uD83D\\uDC52", "<img src=\"e147\"/>");
		message = message.replace("\\uD83D\\uDC61", "<img src=\"e150\"/>");
		message = message.replace("\\uD83D\\uDC5E", "<img src=\"e149\"/>");
		message = message.replace("\\uD83D\\uDC62", "<img src=\"e152\"/>");
		message = message.replace("\\uD83D\\uDC60", "<img src=\"e151\"/>");
		message = message.replace("\\uD83D\\uDC54", "<img src=\"e154\"/>");
		message = message.replace("\\uD83D\\uDC55", "<img src=\"e153\"/>");
		message = message.replace("\\uD83D\\uDC57", "<img src=\"e156\"/>");
		message = message.replace("\\uD83D\\uDC5A", "<img src=\"e155\"/>");
		message = message.replace("\\uD83D\\uDC56", "<img src=\"e158\"/>");
		message = message.replace("\\uD83C\\uDFBD", "<img src=\"e157\"/>");
		message = message.replace("\\uD83D\\uDC59", "<img src=\"e160\"/>");
		message = message.replace("\\uD83D\\uDC58", "<img src=\"e159\"/>");
		message = message.replace("\\uD83D\\uDC5C", "<img src=\"e162\"/>");
		message = message.replace("\\uD83D\\uDCBC", "<img src=\"e161\"/>");
		message = message.replace("\\uD83D\\uDC5B", "<img src=\"e164\"/>");
		message = message.replace("\\uD83D\\uDC5D", "<img src=\"e163\"/>");
		message = message.replace("\\uD83C\\uDF80", "<img src=\"e166\"/>");
		message = message.replace("\\uD83D\\uDC53", "<img src=\"e165\"/>");
		message = message.replace("\\uD83D\\uDC84", "<img src=\"e168\"/>");
		message = message.replace("\\uD83C\\uDF02", "<img src=\"e167\"/>");
		message = message.replace("\\uD83D\\uDC99", "<img src=\"e170\"/>");
		message = message.replace("\\uD83D\\uDC9B", "<img src=\"e169\"/>");
		message = message.replace("\\uD83D\\uDC9A", "<img src=\"e172\"/>");
		message = message.replace("\\uD83D\\uDC9C", "<img src=\"e171\"/>");
		message = message.replace("\\uD83D\\uDC94", "<img src=\"e174\"/>");
		// Two escapes with FE0F again. Since the replacement tags hold no backslash, the FE0F
		// escape can only be consumed by a key that ends with it.
		message = message.replace("\\u2764\\uFE0F", "<img src=\"e173\"/>");
		message = message.replace("\\uD83D\\uDC93", "<img src=\"e176\"/>");
		message = message.replace("\\uD83D\\uDC97", "<img src=\"e175\"/>");
		message = message.replace("\\uD83D\\uDC96", "<img src=\"e178\"/>");
		message = message.replace("\\uD83D\\uDC95", "<img src=\"e177\"/>");
		message = message.replace("\\uD83D\\uDC98", "<img src=\"e180\"/>");
		message = message.replace("\\uD83D\\uDC9E", "<img src=\"e179\"/>");
		message = message.replace("\\uD83D\\uDC8B", "<img src=\"e182\"/>");
		message = message.replace("\\uD83D\\uDC8C", "<img src=\"e181\"/>");
		message = message.replace("\\uD83D\\uDC8E", "<img src=\"e184\"/>");
		message = message.replace("\\uD83D\\uDC8D", "<img src=\"e183\"/>");
		message = message.replace("\\uD83D\\uDC65", "<img src=\"e186\"/>");
		message = message.replace("\\uD83D\\uDC64", "<img src=\"e185\"/>");
		message = message.replace("\\uD83D\\uDC63", "<img src=\"e188\"/>");
		message = message.replace("\\uD83D\\uDCAC", "<img src=\"e187\"/>");
		// Last line of the e series. The tag names are only text here; this method does not check
		// that an image exists for any name it writes.
		message = message.replace("\\uD83D\\uDCAD", "<img src=\"e189\"/>");

		// nature
		message = message.replace("\\uD83D\\uDC36", "<img src=\"en1\"/>");
		// The en series follows the same scheme with its own numbering from en1. Its tags cannot
		// clash with e tags because the prefixes differ, and no later key can match inside a tag
		// since tags hold no backslash.
		message = message.replace("\\uD83D\\uDC3A", "<img src=\"en2\"/>");
		message = message.replace("\\uD83D\\uDC31", "<img src=\"en3\"/>");
		message = message.replace("\\uD83D\\uDC2D", "<img src=\"en4\"/>");
		message = message.replace("\\uD83D\\uDC39", "<img src=\"en5\"/>");
		message = message.replace("\\uD83D\\uDC30", "<img src=\"en6\"/>");
		message = message.replace("\\uD83D\\uDC38", "<img src=\"en7\"/>");
		message = message.replace("\\uD83D\\uDC2F", "<img src=\"en8\"/>");
		message = message.replace("\\uD83D\\uDC28", "<img src=\"en9\"/>");
		message = message.replace("\\uD83D\\uDC3B", "<img src=\"en10\"/>");
		message = message.replace("\\uD83D\\uDC37", "<img src=\"en11\"/>");
		message = message.replace("\\uD83D\\uDC3D", "<img src=\"en12\"/>");
		message = message.replace("\\uD83D\\uDC2E", "<img src=\"en13\"/>");
		message = message.replace("\\uD83D\\uDC17", "<img src=\"en14\"/>");
		message = message.replace("\\uD83D\\uDC35", "<img src=\"en15\"/>");
		message = message.replace("\\uD83D\\uDC12", "<img src=\"en16\"/>");
		message = message.replace("\\uD83D\\uDC34", "<img src=\"en17\"/>");
		message = message.replace("\\uD83D\\uDC11", "<img src=\"en18\"/>");
		message = message.replace("\\uD83D\\uDC18", "<img src=\"en19\"/>");
		message = message.replace("\\uD83D\\uDC3C", "<img src=\"en20\"/>");
		message = message.replace("\\uD83D\\uDC27", "<img src=\"en21\"/>");
		message = message.replace("\\uD83D\\uDC26", "<img src=\"en22\"/>");
		message = message.replace("\\uD83D\\uDC24", "<img src=\"en23\"/>");
		message = message.replace("\\uD83D\\uDC25", "<img src=\"en24\"/>");
		message = message.replace("\\uD83D\\uDC23", "<img src=\"en25\"/>");
		message = message.replace("\\uD83D\\uDC14", "<img src=\"en26\"/>");
		message = message.replace("\\uD83D\\uDC0D", "<img src=\"en27\"/>");
		message = message.replace("\\uD83D\\uDC22", "<img src=\"en28\"/>");
		message = message.replace("\\uD83D\\uDC1B", "<img src=\"en29\"/>");
		message = message.replace("\\uD83D\\uDC1D", "<img src=\"en30\"/>");
		message = message.replace("\\uD83D\\uDC1C", "<img src=\"en31\"/>");
		message = message.replace("\\uD83D\\uDC1E", "<img src=\"en32\"/>");
		message = message.replace("\\uD83D\\uDC0C", "<img src=\"en33\"/>");
		message = message.replace("\\uD83D\\uDC19", "<img src=\"en34\"/>");
		message = message.replace("\\uD83D\\uDC1A", "<img src=\"en35\"/>");
		message = message.replace("\\uD83D\\uDC20", "<img src=\"en36\"/>");
		message = message.replace("\\uD83D\\uDC1F", "<img src=\"en37\"/>");
		message = message.replace("\\uD83D\\uDC2C", "<img src=\"en38\"/>");
		message = message.replace("\\uD83D\\uDC33", "<img src=\"en39\"/>");
		message = message.replace("\\uD83D\\uDC0B", "<img src=\"en40\"/>");
		message = message.replace("\\uD83D\\uDC04", "<img src=\"en41\"/>");
		message = message.replace("\\uD83D\\uDC0F", "<img src=\"en42\"/>");
		message = message.replace("\\uD83D\\uDC00", "<img src=\"en43\"/>");
		message = message.replace("\\uD83D\\uDC03", "<img src=\"en44\"/>");
		message = message.replace("\\uD83D\\uDC05", "<img src=\"en45\"/>");
		message = message.replace("\\uD83D\\uDC07", "<img src=\"en46\"/>");
		message = message.replace("\\uD83D\\uDC09", "<img src=\"en47\"/>");
		message = message.replace("\\uD83D\\uDC0E", "<img src=\"en48\"/>");
		message = message.replace("\\uD83D\\uDC10", "<img src=\"en49\"/>");
		message = message.replace("\\uD83D\\uDC13", "<img src=\"en50\"/>");
		message = message.replace("\\uD83D\\uDC15", "<img src=\"en51\"/>");
		message = message.replace("\\uD83D\\uDC16", "<img src=\"en52\"/>");
		message = message.replace("\\uD83D\\uDC01", "<img src=\"en53\"/>");
		message = message.replace("\\uD83D\\uDC02", "<img src=\"en54\"/>");
		message = message.replace("\\uD83D\\uDC32", "<img src=\"en55\"/>");
		message = message.replace("\\uD83D\\uDC21", "<img src=\"en56\"/>");
		message = message.replace("\\uD83D\\uDC0A", "<img src=\"en57\"/>");
		message = message.replace("\\uD83D\\uDC2B", "<img src=\"en58\"/>");
		message = message.replace("\\uD83D\\uDC2A", "<img src=\"en59\"/>");
		message = message.replace("\\uD83D\\uDC06", "<img src=\"en60\"/>");
		message = message.replace("\\uD83D\\uDC08", "<img src=\"en61\"/>");
		message = message.replace("\\uD83D\\uDC29", "<img src=\"en62\"/>");
		message = message.replace("\\uD83D\\uDC3E", "<img src=\"en63\"/>");
		message = message.replace("\\uD83D\\uDC90", "<img src=\"en64\"/>");
		// From here the en keys use the D83C high half; they are still two escapes and follow the
		// same literal matching.
		message = message.replace("\\uD83C\\uDF38", "<img src=\"en65\"/>");
		message = message.replace("\\uD83C\\uDF37", "<img src=\"en66\"/>");
		message = message.replace("\\uD83C\\uDF40", "<img src=\"en67\"/>");
		message = message.replace("\\uD83C\\uDF39", "<img src=\"en68\"/>");
		message = message.replace("\\uD83C\\uDF3B", "<img src=\"en69\"/>");
		message = message.replace("\\uD83C\\uDF3A", "<img src=\"en70\"/>");
		message = message.replace("\\uD83C\\uDF41", "<img src=\"en71\"/>");
		message = message.replace("\\uD83C\\uDF43", "<img src=\"en72\"/>");
		message = message.replace("\\uD83C\\uDF42", "<img src=\"en73\"/>");
		message = message.replace("\\uD83C\\uDF3F", "<img src=\"en74\"/>");
		message = message.replace("\\uD83C\\uDF3E", "<img src=\"en75\"/>");
		message = message.replace("\\uD83C\\uDF44", "<img src=\"en76\"/>");
		message = message.replace("\\uD83C\\uDF35", "<img src=\"en77\"/>");
		message = message.replace("\\uD83C\\uDF34", "<img src=\"en78\"/>");
		message = message.replace("\\uD83C\\uDF32", "<img src=\"en79\"/>");
		message = message.replace("\\uD83C\\uDF33", "<img src=\"en80\"/>");
		message = message.replace("\\uD83C\\uDF30", "<img src=\"en81\"/>");
		message = message.replace("\\uD83C\\uDF31", "<img src=\"en82\"/>");
		message = message.replace("\\uD83C\\uDF3C", "<img src=\"en83\"/>");
		message = message.replace("\\uD83C\\uDF10", "<img src=\"en84\"/>");
		message = message.replace("\\uD83C\\uDF1E", "<img src=\"en85\"/>");
		message = message.replace("\\uD83C\\uDF1D", "<img src=\"en86\"/>");
		message = message.replace("\\uD83C\\uDF1A", "<img src=\"en87\"/>");
		message = message.replace("\\uD83C\\uDF11", "<img src=\"en88\"/>");
		message = message.replace("\\uD83C\\uDF12", "<img src=\"en89\"/>");
		message = message.replace("\\uD83C\\uDF13", "<img src=\"en90\"/>");
		message = message.replace("\\uD83C\\uDF14", "<img src=\"en91\"/>");
		message = message.replace("\\uD83C\\uDF15", "<img src=\"en92\"/>");
		message = message.replace("\\uD83C\\uDF16", "<img src=\"en93\"/>");
		message = message.replace("\\uD83C\\uDF17", "<img src=\"en94\"/>");
		message = message.replace("\\uD83C\\uDF18", "<img src=\"en95\"/>");
		message = message.replace("\\uD83C\\uDF1C", "<img src=\"en96\"/>");
		message = message.replace("\\uD83C\\uDF1B", "<img src=\"en97\"/>");
		message = message.replace("\\uD83C\\uDF19", "<img src=\"en98\"/>");
		message = message.replace("\\uD83C\\uDF0D", "<img src=\"en99\"/>");
		message = message.replace("\\uD83C\\uDF0E", "<img src=\"en100\"/>");
		message = message.replace("\\uD83C\\uDF0F", "<img src=\"en101\"/>");
		message = message.replace("\\uD83C\\uDF0B", "<img src=\"en102\"/>");
		message = message.replace("\\uD83C\\uDF0C", "<img src=\"en103\"/>");
		message = message.replace("\\uD83C\\uDF20", "<img src=\"en104\"/>");
		// The keys in this stretch all end in the FE0F escape. The bare first escape of each is
		// taken by no other line, so if FE0F is missing it stays as escape text.
		message = message.replace("\\u2B50\\uFE0F", "<img src=\"en105\"/>");
		message = message.replace("\\u2600\\uFE0F", "<img src=\"en106\"/>");
		message = message.replace("\\u26C5\\uFE0F", "<img src=\"en107\"/>");
		message = message.replace("\\u2601\\uFE0F", "<img src=\"en108\"/>");
		message = message.replace("\\u26A1\\uFE0F", "<img src=\"en109\"/>");
		message = message.replace("\\u2614\\uFE0F", "<img src=\"en110\"/>");
		message = message.replace("\\u2744\\uFE0F", "<img src=\"en111\"/>");
		message = message.replace("\\u26C4\\uFE0F", "<img src=\"en112\"/>");
		message = message.replace("\\uD83C\\uDF00", "<img src=\"en113\"/>");
		message = message.replace("\\uD83C\\uDF01", "<img src=\"en114\"/>");
		message = message.replace("\\uD83C\\uDF08", "<img src=\"en115\"/>");
		message = message.replace("\\uD83C\\uDF0A", "<img src=\"en116\"/>");

		// objects
		message = message.replace("\\uD83C\\uDF8D", "<img src=\"eo1\"/>");
		// The eo series mixes keys with D83C and D83D high halves; both are plain text to this
		// method, so they are handled the same way.
		message = message.replace("\\uD83D\\uDC9D", "<img src=\"eo2\"/>");
		message = message.replace("\\uD83C\\uDF8E", "<img src=\"eo3\"/>");
		message = message.replace("\\uD83C\\uDF92", "<img src=\"eo4\"/>");
		message = message.replace("\\uD83C\\uDF93", "<img src=\"eo5\"/>");
		message = message.replace("\\uD83C\\uDF8F", "<img src=\"eo6\"/>");
		message = message.replace("\\uD83C\\uDF86", "<img src=\"eo7\"/>");
		message = message.replace("\\uD83C\\uDF87", "<img src=\"eo8\"/>");
		message = message.replace("\\uD83C\\uDF90", "<img src=\"eo9\"/>");
		message = message.replace("\\uD83C\\uDF91", "<img src=\"eo10\"/>");
		message = message.replace("\\uD83C\\uDF83", "<img src=\"eo11\"/>");
		message = message.replace("\\uD83D\\uDC7B", "<img src=\"eo12\"/>");
		message = message.replace("\\uD83C\\uDF85", "<img src=\"eo13\"/>");
		message = message.replace("\\uD83C\\uDF84", "<img src=\"eo14\"/>");
		message = message.replace("\\uD83C\\uDF81", "<img src=\"eo15\"/>");
		message = message.replace("\\uD83C\\uDF8B", "<img src=\"eo16\"/>");
		message = message.replace("\\uD83C\\uDF89", "<img src=\"eo17\"/>");
		message = message.replace("\\uD83C\\uDF8A", "<img src=\"eo18\"/>");
		message = message.replace("\\uD83C\\uDF88", "<img src=\"eo19\"/>");
		message = message.replace("\\uD83C\\uDF8C", "<img src=\"eo20\"/>");
		message = message.replace("\\uD83D\\uDD2E", "<img src=\"eo21\"/>");
		message = message.replace("\\uD83C\\uDFA5", "<img src=\"eo22\"/>");
		message = message.replace("\\uD83D\\uDCF7", "<img src=\"eo23\"/>");
		message = message.replace("\\uD83D\\uDCF9", "<img src=\"eo24\"/>");
		message = message.replace("\\uD83D\\uDCFC", "<img src=\"eo25\"/>");
		message = message.replace("\\uD83D\\uDCBF", "<img src=\"eo26\"/>");
		message = message.replace("\\uD83D\\uDCC0", "<img src=\"eo27\"/>");
		message = message.replace("\\uD83D\\uDCBD", "<img src=\"eo28\"/>");
		message = message.replace("\\uD83D\\uDCBE", "<img src=\"eo29\"/>");
		message = message.replace("\\uD83D\\uDCBB", "<img src=\"eo30\"/>");
		message = message.replace("\\uD83D\\uDCF1", "<img src=\"eo31\"/>");
		message = message.replace("\\u260E\\uFE0F", "<img src=\"eo32\"/>");
		message = message.replace("\\uD83D\\uDCDE", "<img src=\"eo33\"/>");
		message = message.replace("\\uD83D\\uDCDF", "<img src=\"eo34\"/>");
		message = message.replace("\\uD83D\\uDCE0", "<img src=\"eo35\"/>");
		message = message.replace("\\uD83D\\uDCE1", "<img src=\"eo36\"/>");
		message = message.replace("\\uD83D\\uDCFA", "<img src=\"eo37\"/>");
		message = message.replace("\\uD83D\\uDCFB", "<img src=\"eo38\"/>");
		message = message.replace("\\uD83D\\uDD0A", "<img src=\"eo39\"/>");
		message = message.replace("\\uD83D\\uDD09", "<img src=\"eo40\"/>");
		message = message.replace("\\uD83D\\uDD08", "<img src=\"eo41\"/>");
		message = message.replace("\\uD83D\\uDD07", "<img src=\"eo42\"/>");
		message = message.replace("\\uD83D\\uDD14", "<img src=\"eo43\"/>");
		message = message.replace("\\uD83D\\uDD15", "<img src=\"eo44\"/>");
		message = message.replace("\\uD83D\\uDCE2", "<img src=\"eo45\"/>");
		message = message.replace("\\uD83D\\uDCE3", "<img src=\"eo46\"/>");
		message = message.replace("\\u23F3", "<img src=\"eo47\"/>");
		message = message.replace("\\u231B\\uFE0F", "<img src=\"eo48\"/>");
		message = message.replace("\\u23F0", "<img src=\"eo49\"/>");
		message = message.replace("\\u231A\\uFE0F", "<img src=\"eo50\"/>");
		message = message.replace("\\uD83D\\uDD13", "<img src=\"eo51\"/>");
		message = message.replace("\\uD83D\\uDD12", "<img src=\"eo52\"/>");
		message = message.replace("\\uD83D\\uDD0F", "<img src=\"eo53\"/>");
		message = message.replace("\\uD83D\\uDD10", "<img src=\"eo54\"/>");
		message = message.replace("\\uD83D\\uDD11", "<img src=\"eo55\"/>");
		message = message.replace("\\uD83D\\uDD0E", "<img src=\"eo56\"/>");
		message = message.replace("\\uD83D\\uDCA1", "<img src=\"eo57\"/>");
		message = message.replace("\\uD83D\\uDD26", "<img src=\"eo58\"/>");
		message = message.replace("\\uD83D\\uDD06", "<img src=\"eo59\"/>");
		message = message.replace("\\uD83D\\uDD05", "<img src=\"eo60\"/>");
		message = message.replace("\\uD83D\\uDD0C", "<img src=\"eo61\"/>");
		message = message.replace("\\uD83D\\uDD0B", "<img src=\"eo62\"/>");
		message = message.replace("\\uD83D\\uDD0D", "<img src=\"eo63\"/>");
		message = message.replace("\\uD83D\\uDEC1", "<img src=\"eo64\"/>");
		message = message.replace("\\uD83D\\uDEC0", "<img src=\"eo65\"/>");
		message = message.replace("\\uD83D\\uDEBF", "<img src=\"eo66\"/>");
		message = message.replace("\\uD83D\\uDEBD", "<img src=\"eo67\"/>");
		message = message.replace("\\uD83D\\uDD27", "<img src=\"eo68\"/>");
		message = message.replace("\\uD83D\\uDD29", "<img src=\"eo69\"/>");
		message = message.replace("\\uD83D\\uDD28", "<img src=\"eo70\"/>");
		message = message.replace("\\uD83D\\uDEAA", "<img src=\"eo71\"/>");
		message = message.replace("\\uD83D\\uDEAC", "<img src=\"eo72\"/>");
		message = message.replace("\\uD83D\\uDCA3", "<img src=\"eo73\"/>");
		message = message.replace("\\uD83D\\uDD2B", "<img src=\"eo74\"/>");
		message = message.replace("\\uD83D\\uDD2A", "<img src=\"eo75\"/>");
		message = message.replace("\\uD83D\\uDC8A", "<img src=\"eo76\"/>");
		message = message.replace("\\uD83D\\uDC89", "<img src=\"eo77\"/>");
		message = message.replace("\\uD83D\\uDCB0", "<img src=\"eo78\"/>");
		message = message.replace("\\uD83D\\uDCB4", "<img src=\"eo79\"/>");
		message = message.replace("\\uD83D\\uDCB5", "<img src=\"eo80\"/>");
		message = message.replace("\\uD83D\\uDCB7", "<img src=\"eo81\"/>");
		message = message.replace("\\uD83D\\uDCB6", "<img src=\"eo82\"/>");
		message = message.replace("\\uD83D\\uDCB3", "<img src=\"eo83\"/>");
		message = message.replace("\\uD83D\\uDCB8", "<img src=\"eo84\"/>");
		message = message.replace("\\uD83D\\uDCF2", "<img src=\"eo85\"/>");
		message = message.replace("\\uD83D\\uDCE7", "<img src=\"eo86\"/>");
		message = message.replace("\\uD83D\\uDCE5", "<img src=\"eo87\"/>");
		message = message.replace("\\uD83D\\uDCE4", "<img src=\"eo88\"/>");
		message = message.replace("\\u2709\\uFE0F", "<img src=\"eo89\"/>");
		message = message.replace("\\uD83D\\uDCE9", "<img src=\"eo90\"/>");
		message = message.replace("\\uD83D\\uDCE8", "<img src=\"eo91\"/>");
		message = message.replace("\\uD83D\\uDCEF", "<img src=\"eo92\"/>");
		message = message.replace("\\uD83D\\uDCEB", "<img src=\"eo93\"/>");
		message = message.replace("\\uD83D\\uDCEA", "<img src=\"eo94\"/>");
		message = message.replace("\\uD83D\\uDCEC", "<img src=\"eo95\"/>");
		message = message.replace("\\uD83D\\uDCED", "<img src=\"eo96\"/>");
		message = message.replace("\\uD83D\\uDCEE", "<img src=\"eo97\"/>");
		message = message.replace("\\uD83D\\uDCE6", "<img src=\"eo98\"/>");
		message = message.replace("\\uD83D\\uDCDD", "<img src=\"eo99\"/>");
		message = message.replace("\\uD83D\\uDCC4", "<img src=\"eo100\"/>");
		message = message.replace("\\uD83D\\uDCC3", "<img src=\"eo101\"/>");
		message = message.replace("\\uD83D\\uDCD1", "<img src=\"eo102\"/>");
		message = message.replace("\\uD83D\\uDCCA", "<img src=\"eo103\"/>");
		message = message.replace("\\uD83D\\uDCC8", "<img src=\"eo104\"/>");
		message = message.replace("\\uD83D\\uDCC9", "<img src=\"eo105\"/>");
		message = message.replace("\\uD83D\\uDCDC", "<img src=\"eo106\"/>");
		message = message.replace("\\uD83D\\uDCCB", "<img src=\"eo107\"/>");
		message = message.replace("\\uD83D\\uDCC5", "<img src=\"eo108\"/>");
		message = message.replace("\\uD83D\\uDCC6", "<img src=\"eo109\"/>");
		message = message.replace("\\uD83D\\uDCC7", "<img src=\"eo110\"/>");
		message = message.replace("\\uD83D\\uDCC1", "<img src=\"eo111\"/>");
		message = message.replace("\\uD83D\\uDCC2", "<img src=\"eo112\"/>");
		message = message.replace("\\u2702\\uFE0F", "<img src=\"eo113\"/>");
		message = message.replace("\\uD83D\\uDCCC", "<img src=\"eo114\"/>");
		message = message.replace("\\uD83D\\uDCCE", "<img src=\"eo115\"/>");
		message = message.replace("\\u2712\\uFE0F", "<img src=\"eo116\"/>");
		message = message.replace("\\u270F\\uFE0F", "<img src=\"eo117\"/>");
		message = message.replace("\\uD83D\\uDCCF", "<img src=\"eo118\"/>");
		message = message.replace("\\uD83D\\uDCD0", "<img src=\"eo119\"/>");
		message = message.replace("\\uD83D\\uDCD5", "<img src=\"eo120\"/>");
		message = message.replace("\\uD83D\\uDCD7", "<img src=\"eo121\"/>");
		message = message.replace("\\uD83D\\uDCD8", "<img src=\"eo122\"/>");
		message = message.replace("\\uD83D\\uDCD9", "<img src=\"eo123\"/>");
		message = message.replace("\\uD83D\\uDCD3", "<img src=\"eo124\"/>");
		message = message.replace("\\uD83D\\uDCD4", "<img src=\"eo125\"/>");
		message = message.replace("\\uD83D\\uDCD2", "<img src=\"eo126\"/>");
		message = message.replace("\\uD83D\\uDCDA", "<img src=\"eo127\"/>");
		message = message.replace("\\uD83D\\uDCD6", "<img src=\"eo128\"/>");
		message = message.replace("\\uD83D\\uDD16", "<img src=\"eo129\"/>");
		message = message.replace("\\uD83D\\uDCDB", "<img src=\"eo130\"/>");
		message = message.replace("\\uD83D\\uDD2C", "<img src=\"eo131\"/>");
		message = message.replace("\\uD83D\\uDD2D", "<img src=\"eo132\"/>");
		message = message.replace("\\uD83D\\uDCF0", "<img src=\"eo133\"/>");
		message = message.replace("\\uD83C\\uDFA8", "<img src=\"eo134\"/>");
		message = message.replace("\\uD83C\\uDFAC", "<img src=\"eo135\"/>");
		message = message.replace("\\uD83C\\uDFA4", "<img src=\"eo136\"/>");
		message = message.replace("\\uD83C\\uDFA7", "<img src=\"eo137\"/>");
		message = message.replace("\\uD83C\\uDFBC", "<img src=\"eo138\"/>");
		message = message.replace("\\uD83C\\uDFB5", "<img src=\"eo139\"/>");
		message = message.replace("\\uD83C\\uDFB6", "<img src=\"eo140\"/>");
		message = message.replace("\\uD83C\\uDFB9", "<img src=\"eo141\"/>");
		message = message.replace("\\uD83C\\uDFBB", "<img src=\"eo142\"/>");
		message = message.replace("\\uD83C\\uDFBA", "<img src=\"eo143\"/>");
		message = message.replace("\\uD83C\\uDFB7", "<img src=\"eo144\"/>");
		message = message.replace("\\uD83C\\uDFB8", "<img src=\"eo145\"/>");
		message = message.replace("\\uD83D\\uDC7E", "<img src=\"eo146\"/>");
		message = message.replace("\\uD83C\\uDFAE", "<img src=\"eo147\"/>");
		message = message.replace("\\uD83C\\uDCCF", "<img src=\"eo148\"/>");
		message = message.replace("\\uD83C\\uDFB4", "<img src=\"eo149\"/>");
		// This key is three escapes: a surrogate pair followed by FE0F. The same pair without FE0F
		// behind it is not a key anywhere in this method, so it stays as escape text.
		message = message.replace("\\uD83C\\uDC04\\uFE0F", "<img src=\"eo150\"/>");
		message = message.replace("\\uD83C\\uDFB2", "<img src=\"eo151\"/>");
		message = message.replace("\\uD83C\\uDFAF", "<img src=\"eo152\"/>");
		message = message.replace("\\uD83C\\uDFC8", "<img src=\"eo153\"/>");
		message = message.replace("\\uD83C\\uDFC0", "<img src=\"eo154\"/>");
		message = message.replace("\\u26BD\\uFE0F", "<img src=\"eo155\"/>");
		message = message.replace("\\u26BE\\uFE0F", "<img src=\"eo156\"/>");
		message = message.replace("\\uD83C\\uDFBE", "<img src=\"eo157\"/>");
		message = message.replace("\\uD83C\\uDFB1", "<img src=\"eo158\"/>");
		message = message.replace("\\uD83C\\uDFC9", "<img src=\"eo159\"/>");
		message = message.replace("\\uD83C\\uDFB3", "<img src=\"eo160\"/>");
		message = message.replace("\\u26F3\\uFE0F", "<img src=\"eo161\"/>");
		message = message.replace("\\uD83D\\uDEB5", "<img src=\"eo162\"/>");
		message = message.replace("\\uD83D\\uDEB4", "<img src=\"eo163\"/>");
		message = message.replace("\\uD83C\\uDFC1", "<img src=\"eo164\"/>");
		message = message.replace("\\uD83C\\uDFC7", "<img src=\"eo165\"/>");
		message = message.replace("\\uD83C\\uDFC6", "<img src=\"eo166\"/>");
		message = message.replace("\\uD83C\\uDFBF", "<img src=\"eo167\"/>");
		message = message.replace("\\uD83C\\uDFC2", "<img src=\"eo168\"/>");
		message = message.replace("\\uD83C\\uDFCA", "<img src=\"eo169\"/>");
		message = message.replace("\\uD83C\\uDFC4", "<img src=\"eo170\"/>");
		message = message.replace("\\uD83C\\uDFA3", "<img src=\"eo171\"/>");
		// A one-character escape plus FE0F placed among surrogate-pair keys; the mix does not
		// matter because every line matches its whole key text independently.
		message = message.replace("\\u2615\\uFE0F", "<img src=\"eo172\"/>");
		message = message.replace("\\uD83C\\uDF75", "<img src=\"eo173\"/>");
		message = message.replace("\\uD83C\\uDF76", "<img src=\"eo174\"/>");
		message = message.replace("\\uD83C\\uDF7C", "<img src=\"eo175\"/>");
		message = message.replace("\\uD83C\\uDF7A", "<img src=\"eo176\"/>");
		message = message.replace("\\uD83C\\uDF7B", "<img src=\"eo177\"/>");
		message = message.replace("\\uD83C\\uDF78", "<img src=\"eo178\"/>");
		message = message.replace("\\uD83C\\uDF79", "<img src=\"eo179\"/>");
		message = message.replace("\\uD83C\\uDF77", "<img src=\"eo180\"/>");
		message = message.replace("\\uD83C\\uDF74", "<img src=\"eo181\"/>");
		message = message.replace("\\uD83C\\uDF55", "<img src=\"eo182\"/>");
		message = message.replace("\\uD83C\\uDF54", "<img src=\"eo183\"/>");
		message = message.replace("\\uD83C\\uDF5F", "<img src=\"eo184\"/>");
		message = message.replace("\\uD83C\\uDF57", "<img src=\"eo185\"/>");
		message = message.replace("\\uD83C\\uDF56", "<img src=\"eo186\"/>");
		message = message.replace("\\uD83C\\uDF5D", "<img src=\"eo187\"/>");
		message = message.replace("\\uD83C\\uDF5B", "<img src=\"eo188\"/>");
		message = message.replace("\\uD83C\\uDF64", "<img src=\"eo189\"/>");
		message = message.replace("\\uD83C\\uDF71", "<img src=\"eo190\"/>");
		message = message.replace("\\uD83C\\uDF63", "<img src=\"eo191\"/>");
		message = message.replace("\\uD83C\\uDF65", "<img src=\"eo192\"/>");
		message = message.replace("\\uD83C\\uDF59", "<img src=\"eo193\"/>");
		message = message.replace("\\uD83C\\uDF58", "<img src=\"eo194\"/>");
		message = message.replace("\\uD83C\\uDF5A", "<img src=\"eo195\"/>");
		message = message.replace("\\uD83C\\uDF5C", "<img src=\"eo196\"/>");
		message = message.replace("\\uD83C\\uDF72", "<img src=\"eo197\"/>");
		message = message.replace("\\uD83C\\uDF62", "<img src=\"eo198\"/>");
		message = message.replace("\\uD83C\\uDF61", "<img src=\"eo199\"/>");
		message = message.replace("\\uD83C\\uDF73", "<img src=\"eo200\"/>");
		message = message.replace("\\uD83C\\uDF5E", "<img src=\"eo201\"/>");
		message = message.replace("\\uD83C\\uDF69", "<img src=\"eo202\"/>");
		message = message.replace("\\uD83C\\uDF6E", "<img src=\"eo203\"/>");
		message = message.replace("\\uD83C\\uDF66", "<img src=\"eo204\"/>");
		message = message.replace("\\uD83C\\uDF68", "<img src=\"eo205\"/>");
		message = message.replace("\\uD83C\\uDF67", "<img src=\"eo206\"/>");
		message = message.replace("\\uD83C\\uDF82", "<img src=\"eo207\"/>");
		message = message.replace("\\uD83C\\uDF70", "<img src=\"eo208\"/>");
		message = message.replace("\\uD83C\\uDF6A", "<img src=\"eo209\"/>");
		message = message.replace("\\uD83C\\uDF6B", "<img src=\"eo210\"/>");
		message = message.replace("\\uD83C\\uDF6C", "<img src=\"eo211\"/>");
		message = message.replace("\\uD83C\\uDF6D", "<img src=\"eo212\"/>");
		message = message.replace("\\uD83C\\uDF6F", "<img src=\"eo213\"/>");
		message = message.replace("\\uD83C\\uDF4E", "<img src=\"eo214\"/>");
		message = message.replace("\\uD83C\\uDF4F", "<img src=\"eo215\"/>");
		message = message.replace("\\uD83C\\uDF4A", "<img src=\"eo216\"/>");
		message = message.replace("\\uD83C\\uDF4B", "<img src=\"eo217\"/>");
		message = message.replace("\\uD83C\\uDF52", "<img src=\"eo218\"/>");
		message = message.replace("\\uD83C\\uDF47", "<img src=\"eo219\"/>");
		message = message.replace("\\uD83C\\uDF49", "<img src=\"eo220\"/>");
		message = message.replace("\\uD83C\\uDF53", "<img src=\"eo221\"/>");
		message = message.replace("\\uD83C\\uDF51", "<img src=\"eo222\"/>");
		message = message.replace("\\uD83C\\uDF48", "<img src=\"eo223\"/>");
		message = message.replace("\\uD83C\\uDF4C", "<img src=\"eo224\"/>");
		message = message.replace("\\uD83C\\uDF50", "<img src=\"eo225\"/>");
		message = message.replace("\\uD83C\\uDF4D", "<img src=\"eo226\"/>");
		message = message.replace("\\uD83C\\uDF60", "<img src=\"eo227\"/>");
		message = message.replace("\\uD83C\\uDF46", "<img src=\"eo228\"/>");
		message = message.replace("\\uD83C\\uDF45", "<img src=\"eo229\"/>");
		message = message.replace("\\uD83C\\uDF3D", "<img src=\"eo230\"/>");

		// places
		message = message.replace("\\uD83C\\uDFE0", "<img src=\"ec1\"/>");
		// The ec series starts its own numbering from ec1, in the same format as the other series.
		message = message.replace("\\uD83C\\uDFE1", "<img src=\"ec2\"/>");
		message = message.replace("\\uD83C\\uDFEB", "<img src=\"ec3\"/>");
		message = message.replace("\\uD83C\\uDFE2", "<img src=\"ec4\"/>");
		message = message.replace("\\uD83C\\uDFE3", "<img src=\"ec5\"/>");
		message = message.replace("\\uD83C\\uDFE5", "<img src=\"ec6\"/>");
		message = message.replace("\\uD83C\\uDFE6", "<img src=\"ec7\"/>");
		message = message.replace("\\uD83C\\uDFEA", "<img src=\"ec8\"/>");
		message = message.replace("\\uD83C\\uDFE9", "<img src=\"ec9\"/>");
		message = message.replace("\\uD83C\\uDFE8", "<img src=\"ec10\"/>");
		message = message.replace("\\uD83D\\uDC92", "<img src=\"ec11\"/>");
		// FE0F is part of this key, so the first escape alone is left untouched by this line.
		message = message.replace("\\u26EA\\uFE0F", "<img src=\"ec12\"/>");
		message = message.replace("\\uD83C\\uDFEC", "<img src=\"ec13\"/>");
		message = message.replace("\\uD83C\\uDFE4", "<img src=\"ec14\"/>");
		message = message.replace("\\uD83C\\uDF07", "<img src=\"ec15\"/>");
		message = message.replace("\\uD83C\\uDF06", "<img src=\"ec16\"/>");
		message = message.replace("\\uD83C\\uDFEF", "<img src=\"ec17\"/>");
		message = message.replace("\\uD83C\\uDFF0", "<img src=\"ec18\"/>");
		message = message.replace("\\u26FA\\uFE0F", "<img src=\"ec19\"/>");
		message = message.replace("\\uD83C\\uDFED", "<img src=\"ec20\"/>");
		message = message.replace("\\uD83D\\uDDFC", "<img src=\"ec21\"/>");
		message = message.replace("\\uD83D\\uDDFE", "<img src=\"ec22\"/>");
		message = message.replace("\\uD83D\\uDDFB", "<img src=\"ec23\"/>");
		message = message.replace("\\uD83C\\uDF04", "<img src=\"ec24\"/>");
		message = message.replace("\\uD83C\\uDF05", "<img src=\"ec25\"/>");
		message = message.replace("\\uD83C\\uDF03", "<img src=\"ec26\"/>");
		message = message.replace("\\uD83D\\uDDFD", "<img src=\"ec27\"/>");
		message = message.replace("\\uD83C\\uDF09", "<img src=\"ec28\"/>");
		message = message.replace("\\uD83C\\uDFA0", "<img src=\"ec29\"/>");
		message = message.replace("\\uD83C\\uDFA1", "<img src=\"ec30\"/>");
		message = message.replace("\\u26F2\\uFE0F", "<img src=\"ec31\"/>");
		message = message.replace("\\uD83C\\uDFA2", "<img src=\"ec32\"/>");
		message = message.replace("\\uD83D\\uDEA2", "<img src=\"ec33\"/>");
		message = message.replace("\\u26F5\\uFE0F", "<img src=\"ec34\"/>");
		message = message.replace("\\uD83D\\uDEA4", "<img src=\"ec35\"/>");
		message = message.replace("\\uD83D\\uDEA3", "<img src=\"ec36\"/>");
		message = message.replace("\\u2693\\uFE0F", "<img src=\"ec37\"/>");
		message = message.replace("\\uD83D\\uDE80", "<img src=\"ec38\"/>");
		message = message.replace("\\u2708\\uFE0F", "<img src=\"ec39\"/>");
		message = message.replace("\\uD83D\\uDCBA", "<img src=\"ec40\"/>");
		message = message.replace("\\uD83D\\uDE81", "<img src=\"ec41\"/>");
		message = message.replace("\\uD83D\\uDE82", "<img src=\"ec42\"/>");
		message = message.replace("\\uD83D\\uDE8A", "<img src=\"ec43\"/>");
		message = message.replace("\\uD83D\\uDE89", "<img src=\"ec44\"/>");
		message = message.replace("\\uD83D\\uDE9E", "<img src=\"ec45\"/>");
		message = message.replace("\\uD83D\\uDE86", "<img src=\"ec46\"/>");
		message = message.replace("\\uD83D\\uDE84", "<img src=\"ec47\"/>");
		message = message.replace("\\uD83D\\uDE85", "<img src=\"ec48\"/>");
		message = message.replace("\\uD83D\\uDE88", "<img src=\"ec49\"/>");
		message = message.replace("\\uD83D\\uDE87", "<img src=\"ec50\"/>");
		message = message.replace("\\uD83D\\uDE9D", "<img src=\"ec51\"/>");
		message = message.replace("\\uD83D\\uDE8B", "<img src=\"ec52\"/>");
		message = message.replace("\\uD83D\\uDE83", "<img src=\"ec53\"/>");
		message = message.replace("\\uD83D\\uDE8E", "<img src=\"ec54\"/>");
		message = message.replace("\\uD83D\\uDE8C", "<img src=\"ec55\"/>");
		message = message.replace("\\uD83D\\uDE8D", "<img src=\"ec56\"/>");
		message = message.replace("\\uD83D\\uDE99", "<img src=\"ec57\"/>");
		message = message.replace("\\uD83D\\uDE98", "<img src=\"ec58\"/>");
		message = message.replace("\\uD83D\\uDE97", "<img src=\"ec59\"/>");
		message = message.replace("\\uD83D\\uDE95", "<img src=\"ec60\"/>");
		message = message.replace("\\uD83D\\uDE96", "<img src=\"ec61\"/>");
		message = message.replace("\\uD83D\\uDE9B", "<img src=\"ec62\"/>");
		message = message.replace("\\uD83D\\uDE9A", "<img src=\"ec63\"/>");
		message = message.replace("\\uD83D\\uDEA8", "<img src=\"ec64\"/>");
		message = message.replace("\\uD83D\\uDE93", "<img src=\"ec65\"/>");
		message = message.replace("\\uD83D\\uDE94", "<img src=\"ec66\"/>");
		message = message.replace("\\uD83D\\uDE92", "<img src=\"ec67\"/>");
		message = message.replace("\\uD83D\\uDE91", "<img src=\"ec68\"/>");
		message = message.replace("\\uD83D\\uDE90", "<img src=\"ec69\"/>");
		message = message.replace("\\uD83D\\uDEB2", "<img src=\"ec70\"/>");
		message = message.replace("\\uD83D\\uDEA1", "<img src=\"ec71\"/>");
		message = message.replace("\\uD83D\\uDE9F", "<img src=\"ec72\"/>");
		message = message.replace("\\uD83D\\uDEA0", "<img src=\"ec73\"/>");
		message = message.replace("\\uD83D\\uDE9C", "<img src=\"ec74\"/>");
		message = message.replace("\\uD83D\\uDC88", "<img src=\"ec75\"/>");
		message = message.replace("\\uD83D\\uDE8F", "<img src=\"ec76\"/>");
		message = message.replace("\\uD83C\\uDFAB", "<img src=\"ec77\"/>");
		message = message.replace("\\uD83D\\uDEA6", "<img src=\"ec78\"/>");
		message = message.replace("\\uD83D\\uDEA5", "<img src=\"ec79\"/>");
		message = message.replace("\\u26A0\\uFE0F", "<img src=\"ec80\"/>");
		message = message.replace("\\uD83D\\uDEA7", "<img src=\"ec81\"/>");
		message = message.replace("\\uD83D\\uDD30", "<img src=\"ec82\"/>");
		message = message.replace("\\u26FD\\uFE0F", "<img src=\"ec83\"/>");
		message = message.replace("\\uD83C\\uDFEE", "<img src=\"ec84\"/>");
		message = message.replace("\\uD83C\\uDFB0", "<img src=\"ec85\"/>");
		message = message.replace("\\u2668\\uFE0F", "<img src=\"ec86\"/>");
		message = message.replace("\\uD83D\\uDDFF", "<img src=\"ec87\"/>");
		message = message.replace("\\uD83C\\uDFAA", "<img src=\"ec88\"/>");
		message = message.replace("\\uD83C\\uDFAD", "<img src=\"ec89\"/>");
		message = message.replace("\\uD83D\\uDCCD", "<img src=\"ec90\"/>");
		message = message.replace("\\uD83D\\uDEA9", "<img src=\"ec91\"/>");

		// Country Flag Icons
		message = message.replace("\\uD83C\\uDDEF\\uD83C\\uDDF5", "<img src=\"ec92\"/>");
		// Each flag key is four escapes, two surrogate pairs, and is replaced by a single tag. No
		// key above consists of one of these pairs alone, so a flag reaches these lines intact and
		// is not split into two separate tags.
		message = message.replace("\\uD83C\\uDDF0\\uD83C\\uDDF7", "<img src=\"ec93\"/>");
		message = message.replace("\\uD83C\\uDDE9\\uD83C\\uDDEA", "<img src=\"ec94\"/>");
		message = message.replace("\\uD83C\\uDDE8\\uD83C\\uDDF3", "<img src=\"ec95\"/>");
		message = message.replace("\\uD83C\\uDDFA\\uD83C\\uDDF8", "<img src=\"ec96\"/>");
		message = message.replace("\\uD83C\\uDDEB\\uD83C\\uDDF7", "<img src=\"ec97\"/>");
		message = message.replace("\\uD83C\\uDDEA\\uD83C\\uDDF8", "<img src=\"ec98\"/>");
		message = message.replace("\\uD83C\\uDDEE\\uD83C\\uDDF9", "<img src=\"ec99\"/>");
		message = message.replace("\\uD83C\\uDDF7\\uD83C\\uDDFA", "<img src=\"ec100\"/>");
		message = message.replace("\\uD83C\\uDDEC\\uD83C\\uDDE7", "<img src=\"ec101\"/>");

		// keycap
		message = message.replace("1\\u20E3", "<img src=\"es1\"/>");
		// A keycap key is one literal digit followed by one escape; only the character directly
		// before the escape is part of the key.
		message = message.replace("2\\u20E3", "<img src=\"es2\"/>");
		message = message.replace("3\\u20E3", "<img src=\"es3\"/>");
		message = message.replace("4\\u20E3", "<img src=\"es4\"/>");
		message = message.replace("5\\u20E3", "<img src=\"es5\"/>");
		message = message.replace("6\\u20E3", "<img src=\"es6\"/>");
		message = message.replace("7\\u20E3", "<img src=\"es7\"/>");
		message = message.replace("8\\u20E3", "<img src=\"es8\"/>");
		message = message.replace("9\\u20E3", "<img src=\"es9\"/>");
		message = message.replace("0\\u20E3", "<img src=\"es10\"/>");
		// Two surrogate-pair keys and the # keycap sit between the digit keycaps. None of them
		// contains another, so their order in the list does not change the output.
		message = message.replace("\\uD83D\\uDD1F", "<img src=\"es11\"/>");
		message = message.replace("\\uD83D\\uDD22", "<img src=\"es12\"/>");
		// A # right before the escape is taken the same way as a digit; in String.replace it is an
		// ordinary character.
		message = message.replace("#\\u20E3", "<img src=\"es13\"/>");
		message = message.replace("\\uD83D\\uDD23", "<img src=\"es14\"/>");

		// The arrow keys from here each need FE0F after their first escape, in the same way as the
		// other FE0F keys.
		message = message.replace("\\u2B06\\uFE0F", "<img src=\"es15\"/>");
		message = message.replace("\\u2B07\\uFE0F", "<img src=\"es16\"/>");
		message = message.replace("\\u2B05\\uFE0F", "<img src=\"es17\"/>");
		message = message.replace("\\u27A1\\uFE0F", "<img src=\"es18\"/>");
		message = message.replace("\\uD83D\\uDD20", "<img src=\"es19\"/>");
		message = message.replace("\\uD83D\\uDD21", "<img src=\"es20\"/>");
		message = message.replace("\\uD83D\\uDD24", "<img src=\"es21\"/>");
		message = message.replace("\\u2197\\uFE0F", "<img src=\"es22\"/>");
		message = message.replace("\\u2196\\uFE0F", "<img src=\"es23\"/>");
		message = message.replace("\\u2198\\uFE0F", "<img src=\"es24\"/>");
		message = message.replace("\\u2199\\uFE0F", "<img src=\"es25\"/>");
		message = message.replace("\\u2194\\uFE0F", "<img src=\"es26\"/>");
		message = message.replace("\\u2195\\uFE0F", "<img src=\"es27\"/>");
		message = message.replace("\\uD83D\\uDD04", "<img src=\"es28\"/>");
		message = message.replace("\\u25C0\\uFE0F", "<img src=\"es29\"/>");
		message = message.replace("\\u25B6\\uFE0F", "<img src=\"es30\"/>");
		message = message.replace("\\uD83D\\uDD3C", "<img src=\"es31\"/>");
		message = message.replace("\\uD83D\\uDD3D", "<img src=\"es32\"/>");
		message = message.replace("\\u21A9\\uFE0F", "<img src=\"es33\"/>");
		message = message.replace("\\u21AA\\uFE0F", "<img src=\"es34\"/>");
		message = message.replace("\\u2139\\uFE0F", "<img src=\"es35\"/>");
		message = message.replace("\\u23EA", "<img src=\"es36\"/>");
		message = message.replace("\\u23E9", "<img src=\"es37\"/>");
		message = message.replace("\\u23EB", "<img src=\"es38\"/>");
		message = message.replace("\\u23EC", "<img src=\"es39\"/>");
		message = message.replace("\\u2935\\uFE0F", "<img src=\"es40\"/>");
		message = message.replace("\\u2934\\uFE0F", "<img src=\"es41\"/>");
		message = message.replace("\\uD83C\\uDD97", "<img src=\"es42\"/>");
		message = message.replace("\\uD83D\\uDD00", "<img src=\"es43\"/>");
		message = message.replace("\\uD83D\\uDD01", "<img src=\"es44\"/>");
		message = message.replace("\\uD83D\\uDD02", "<img src=\"es45\"/>");
		message = message.replace("\\uD83C\\uDD95", "<img src=\"es46\"/>");
		message = message.replace("\\uD83C\\uDD99", "<img src=\"es47\"/>");
		message = message.replace("\\uD83C\\uDD92", "<img src=\"es48\"/>");
		message = message.replace("\\uD83C\\uDD93", "<img src=\"es49\"/>");
		message = message.replace("\\uD83C\\uDD96", "<img src=\"es50\"/>");
		message = message.replace("\\uD83D\\uDCF6", "<img src=\"es51\"/>");

		message = message.replace("\\uD83C\\uDFA6", "<img src=\"es52\"/>");
		message = message.replace("\\uD83C\\uDE01", "<img src=\"es53\"/>");
		// A three-escape key: a surrogate pair followed by FE0F. The pair alone is not replaced by
		// this line.
		message = message.replace("\\uD83C\\uDE2F\\uFE0F", "<img src=\"es54\"/>");
		message = message.replace("\\uD83C\\uDE33", "<img src=\"es55\"/>");
		message = message.replace("\\uD83C\\uDE35", "<img src=\"es56\"/>");
		message = message.replace("\\uD83C\\uDE34", "<img src=\"es57\"/>");
		message = message.replace("\\uD83C\\uDE32", "<img src=\"es58\"/>");
		message = message.replace("\\uD83C\\uDE50", "<img src=\"es59\"/>");
		message = message.replace("\\uD83C\\uDE39", "<img src=\"es60\"/>");
		message = message.replace("\\uD83C\\uDE3A", "<img src=\"es61\"/>");
		message = message.replace("\\uD83C\\uDE36", "<img src=\"es62\"/>");
		message = message.replace("\\uD83C\\uDE1A\\uFE0F", "<img src=\"es63\"/>");

		message = message.replace("\\uD83D\\uDEBB", "<img src=\"es64\"/>");
		message = message.replace("\\uD83D\\uDEB9", "<img src=\"es65\"/>");
		message = message.replace("\\uD83D\\uDEBA", "<img src=\"es66\"/>");
		message = message.replace("\\uD83D\\uDEBC", "<img src=\"es67\"/>");
		message = message.replace("\\uD83D\\uDEBE", "<img src=\"es68\"/>");
		message = message.replace("\\uD83D\\uDEB0", "<img src=\"es69\"/>");
		message = message.replace("\\uD83D\\uDEAE", "<img src=\"es70\"/>");
		// Another three-escape key; the FE0F escape must follow the pair for this line to fire.
		message = message.replace("\\uD83C\\uDD7F\\uFE0F", "<img src=\"es71\"/>");
		message = message.replace("\\u267F\\uFE0F", "<img src=\"es72\"/>");
		message = message.replace("\\uD83D\\uDEAD", "<img src=\"es73\"/>");
		message = message.replace("\\uD83C\\uDE37", "<img src=\"es74\"/>");
		message = message.replace("\\uD83C\\uDE38", "<img src=\"es75\"/>");
		message = message.replace("\\uD83C\\uDE02", "<img src=\"es76\"/>");
		message = message.replace("\\u24C2\\uFE0F", "<img src=\"es77\"/>");
		message = message.replace("\\uD83D\\uDEC2", "<img src=\"es78\"/>");
		message = message.replace("\\uD83D\\uDEC4", "<img src=\"es79\"/>");
		message = message.replace("\\uD83D\\uDEC5", "<img src=\"es80\"/>");
		message = message.replace("\\uD83D\\uDEC3", "<img src=\"es81\"/>");
		message = message.replace("\\uD83C\\uDE51", "<img src=\"es82\"/>");
		message = message.replace("\\u3299\\uFE0F", "<img src=\"es83\"/>");
		message = message.replace("\\u3297\\uFE0F", "<img src=\"es84\"/>");
		message = message.replace("\\uD83C\\uDD91", "<img src=\"es85\"/>");
		message = message.replace("\\uD83C\\uDD98", "<img src=\"es86\"/>");
		message = message.replace("\\uD83C\\uDD94", "<img src=\"es87\"/>");
		message = message.replace("\\uD83D\\uDEAB", "<img src=\"es88\"/>");
		message = message.replace("\\uD83D\\uDD1E", "<img src=\"es89\"/>");
		message = message.replace("\\uD83D\\uDCF5", "<img src=\"es90\"/>");
		message = message.replace("\\uD83D\\uDEAF", "<img src=\"es91\"/>");
		message = message.replace("\\uD83D\\uDEB1", "<img src=\"es92\"/>");
		message = message.replace("\\uD83D\\uDEB3", "<img src=\"es93\"/>");
		message = message.replace("\\uD83D\\uDEB7", "<img src=\"es94\"/>");
		message = message.replace("\\uD83D\\uDEB8", "<img src=\"es95\"/>");
		message = message.replace("\\u26D4\\uFE0F", "<img src=\"es96\"/>");
		message = message.replace("\\u2733\\uFE0F", "<img src=\"es97\"/>");
		message = message.replace("\\u2747\\uFE0F", "<img src=\"es98\"/>");
		message = message.replace("\\u274E", "<img src=\"es99\"/>");
		message = message.replace("\\u2705", "<img src=\"es100\"/>");
		message = message.replace("\\u2734\\uFE0F", "<img src=\"es101\"/>");
		message = message.replace("\\uD83D\\uDC9F", "<img src=\"es102\"/>");
		message = message.replace("\\uD83C\\uDD9A", "<img src=\"es103\"/>");
		message = message.replace("\\uD83D\\uDCF3", "<img src=\"es104\"/>");
		message = message.replace("\\uD83D\\uDCF4", "<img src=\"es105\"/>");
		message = message.replace("\\uD83C\\uDD70", "<img src=\"es106\"/>");
		message = message.replace("\\uD83C\\uDD71", "<img src=\"es107\"/>");
		message = message.replace("\\uD83C\\uDD8E", "<img src=\"es108\"/>");
		message = message.replace("\\uD83C\\uDD7E", "<img src=\"es109\"/>");
		message = message.replace("\\uD83D\\uDCA0", "<img src=\"es110\"/>");
		message = message.replace("\\u27BF", "<img src=\"es111\"/>");
		message = message.replace("\\u267B\\uFE0F", "<img src=\"es112\"/>");
		message = message.replace("\\u2648\\uFE0F", "<img src=\"es113\"/>");
		message = message.replace("\\u2649\\uFE0F", "<img src=\"es114\"/>");
		message = message.replace("\\u264A\\uFE0F", "<img src=\"es115\"/>");
		message = message.replace("\\u264B\\uFE0F", "<img src=\"es116\"/>");
		message = message.replace("\\u264C\\uFE0F", "<img src=\"es117\"/>");
		message = message.replace("\\u264D\\uFE0F", "<img src=\"es118\"/>");
		message = message.replace("\\u264E\\uFE0F", "<img src=\"es119\"/>");
		message = message.replace("\\u264F\\uFE0F", "<img src=\"es120\"/>");
		message = message.replace("\\u2650\\uFE0F", "<img src=\"es121\"/>");
		message = message.replace("\\u2651\\uFE0F", "<img src=\"es122\"/>");
		message = message.replace("\\u2652\\uFE0F", "<img src=\"es123\"/>");
		message = message.replace("\\u2653\\uFE0F", "<img src=\"es124\"/>");
		message = message.replace("\\u26CE", "<img src=\"es125\"/>");
		message = message.replace("\\uD83D\\uDD2F", "<img src=\"es126\"/>");
		message = message.replace("\\uD83D\\uDD2F", "<img src=\"es127\"/>");
		message = message.replace("\\uD83D\\uDCB9", "<img src=\"es128\"/>");
		message = message.replace("\\uD83D\\uDCB2", "<img src=\"es129\"/>");
		message = message.replace("\\uD83D\\uDCB1", "<img src=\"es130\"/>");
		// This key and the next are a backslash followed by three digits, not a u escape. They
		// correspond to the fifth branch of the regex used by the span methods.
		message = message.replace("\\251", "<img src=\"es131\"/>");
		message = message.replace("\\256", "<img src=\"es132\"/>");
		message = message.replace("\\u2122", "<img src=\"es133\"/>");
		message = message.replace("\\u274C", "<img src=\"es134\"/>");
		message = message.replace("\\u203C\\uFE0F", "<img src=\"es135\"/>");
		message = message.replace("\\u2049\\uFE0F", "<img src=\"es136\"/>");
		message = message.replace("\\u2757\\uFE0F", "<img src=\"es137\"/>");
		message = message.replace("\\u2753", "<img src=\"es138\"/>");
		message = message.replace("\\u2755", "<img src=\"es139\"/>");
		message = message.replace("\\u2754", "<img src=\"es140\"/>");
		message = message.replace("\\u2B55\\uFE0F", "<img src=\"es141\"/>");
		message = message.replace("\\uD83D\\uDD1D", "<img src=\"es142\"/>");
		message = message.replace("\\uD83D\\uDD1A", "<img src=\"es143\"/>");
		message = message.replace("\\uD83D\\uDD19", "<img src=\"es144\"/>");
		message = message.replace("\\uD83D\\uDD1B", "<img src=\"es145\"/>");
		message = message.replace("\\uD83D\\uDD1C", "<img src=\"es146\"/>");
		message = message.replace("\\uD83D\\uDD03", "<img src=\"es147\"/>");
		// The keys from here share the D83D high half and run through consecutive low halves, yet
		// each is still a separate literal pass.
		message = message.replace("\\uD83D\\uDD5B", "<img src=\"es148\"/>");
		message = message.replace("\\uD83D\\uDD67", "<img src=\"es149\"/>");
		message = message.replace("\\uD83D\\uDD50", "<img src=\"es150\"/>");
		message = message.replace("\\uD83D\\uDD5C", "<img src=\"es151\"/>");
		message = message.replace("\\uD83D\\uDD51", "<img src=\"es152\"/>");
		message = message.replace("\\uD83D\\uDD5D", "<img src=\"es153\"/>");
		message = message.replace("\\uD83D\\uDD52", "<img src=\"es154\"/>");
		message = message.replace("\\uD83D\\uDD5E", "<img src=\"es155\"/>");
		message = message.replace("\\uD83D\\uDD53", "<img src=\"es156\"/>");
		message = message.replace("\\uD83D\\uDD5F", "<img src=\"es157\"/>");
		message = message.replace("\\uD83D\\uDD54", "<img src=\"es158\"/>");
		message = message.replace("\\uD83D\\uDD60", "<img src=\"es159\"/>");
		message = message.replace("\\uD83D\\uDD55", "<img src=\"es160\"/>");
		message = message.replace("\\uD83D\\uDD56", "<img src=\"es161\"/>");
		message = message.replace("\\uD83D\\uDD57", "<img src=\"es162\"/>");
		message = message.replace("\\uD83D\\uDD58", "<img src=\"es163\"/>");
		message = message.replace("\\uD83D\\uDD59", "<img src=\"es164\"/>");
		message = message.replace("\\uD83D\\uDD5A", "<img src=\"es165\"/>");
		message = message.replace("\\uD83D\\uDD61", "<img src=\"es166\"/>");
		message = message.replace("\\uD83D\\uDD62", "<img src=\"es167\"/>");
		message = message.replace("\\uD83D\\uDD63", "<img src=\"es168\"/>");
		message = message.replace("\\uD83D\\uDD64", "<img src=\"es169\"/>");
		message = message.replace("\\uD83D\\uDD65", "<img src=\"es170\"/>");
		message = message.replace("\\uD83D\\uDD66", "<img src=\"es171\"/>");
		// FE0F is required by this key, unlike the three one-escape keys that follow it.
		message = message.replace("\\u2716\\uFE0F", "<img src=\"es172\"/>");
		message = message.replace("\\u2795", "<img src=\"es173\"/>");
		message = message.replace("\\u2796", "<img src=\"es174\"/>");
		message = message.replace("\\u2797", "<img src=\"es175\"/>");
		message = message.replace("\\u2660\\uFE0F", "<img src=\"es176\"/>");
		message = message.replace("\\u2665\\uFE0F", "<img src=\"es177\"/>");
		message = message.replace("\\u2663\\uFE0F", "<img src=\"es178\"/>");
		message = message.replace("\\u2666\\uFE0F", "<img src=\"es179\"/>");
		message = message.replace("\\uD83D\\uDCAE", "<img src=\"es180\"/>");
		message = message.replace("\\uD83D\\uDCAF", "<img src=\"es181\"/>");
		message = message.replace("\\u2714\\uFE0F", "<img src=\"es182\"/>");
		message = message.replace("\\u2611\\uFE0F", "<img src=\"es183\"/>");
		message = message.replace("\\uD83D\\uDD18", "<img src=\"es184\"/>");
		message = message.replace("\\uD83D\\uDD17", "<img src=\"es185\"/>");
		message = message.replace("\\u27B0", "<img src=\"es186\"/>");
		// A one-escape key; it also matches at the front of a longer escape sequence that starts
		// with the same escape.
		message = message.replace("\\u3030", "<img src=\"es187\"/>");
		message = message.replace("\\u303D\\uFE0F", "<img src=\"es188\"/>");
		message = message.replace("\\uD83D\\uDD31", "<img src=\"es189\"/>");
		message = message.replace("\\u25FC\\uFE0F", "<img src=\"es190\"/>");
		message = message.replace("\\u25FB\\uFE0F", "<img src=\"es191\"/>");
		message = message.replace("\\u25FE\\uFE0F", "<img src=\"es192\"/>");
		message = message.replace("\\u25FD\\uFE0F", "<img src=\"es193\"/>");
		message = message.replace("\\u25AA\\uFE0F", "<img src=\"es194\"/>");
		message = message.replace("\\u25AB\\uFE0F", "<img src=\"es195\"/>");
		message = message.replace("\\uD83D\\uDD3A", "<img src=\"es196\"/>");
		message = message.replace("\\uD83D\\uDD32", "<img src=\"es197\"/>");
		message = message.replace("\\uD83D\\uDD33", "<img src=\"es198\"/>");
		message = message.replace("\\u26AB\\uFE0F", "<img src=\"es199\"/>");
		message = message.replace("\\u26AA\\uFE0F", "<img src=\"es200\"/>");
		message = message.replace("\\uD83D\\uDD34", "<img src=\"es201\"/>");
		message = message.replace("\\uD83D\\uDD35", "<img src=\"es202\"/>");
		message = message.replace("\\uD83D\\uDD3B", "<img src=\"es203\"/>");
		message = message.replace("\\u2B1C\\uFE0F", "<img src=\"es204\"/>");
		message = message.replace("\\u2B1B\\uFE0F", "<img src=\"es205\"/>");
		message = message.replace("\\uD83D\\uDD36", "<img src=\"es206\"/>");
		message = message.replace("\\uD83D\\uDD37", "<img src=\"es207\"/>");
		message = message.replace("\\uD83D\\uDD38", "<img src=\"es208\"/>");
		// Last replacement pass. Any escape text not listed in some line is still in the message
		// after this point.
		message = message.replace("\\uD83D\\uDD39", "<img src=\"es209\"/>");

		// The result mixes the remaining text with img tags and br tags; escape text with no key
		// above stays as written.
		return message;
	}

	/*
	 * Puts an image span over every escaped emoji code sequence; unknown codes
	 * get a placeholder icon
	 */
	public static CharSequence checkForUnSupportedEmoji(Context context,
			String string) {
		// The builder starts with the same characters as string and no spans. Only spans are added
		// afterwards and its characters never change. Each escape sequence stays in the text and
		// the image is drawn in place of its whole range, so a 12-character surrogate-pair escape
		// keeps length 12 but is shown as one image.
		SpannableStringBuilder ssb = new SpannableStringBuilder(string);

		// Branches are tried left to right at each position: a flag made of two regional
		// indicator surrogate pairs, then one surrogate pair, then one escape, each of the last
		// two optionally followed by the FE0F escape. A multi-escape emoji thus becomes a single
		// match with a single span, while emoji written back to back stay separate matches. The
		// keycap branch, a digit or '#' followed by one escape, can still win at the digit's
		// position, because no earlier branch can start on a digit. The class [0-9a-zA-Z] is wider
		// than hex, so non-hex letters after a backslash-u also match.
		Pattern pattern = Pattern
				.compile("\\\\u[dD]83[cC]\\\\u[dD][dD][eEfF][0-9a-fA-F]\\\\u[dD]83[cC]\\\\u[dD][dD][eEfF][0-9a-fA-F]|\\\\u[dD][89abAB][0-9a-zA-Z]{2}\\\\u[dD][c-fC-F][0-9a-zA-Z]{2}(?:\\\\u[fF][eE]0[fF])?|\\\\u[0-9a-zA-Z]{4}(?:\\\\u[fF][eE]0[fF])?|[0-9#]{1}\\\\u[0-9a-zA-Z]{4}|\\\\[0-9]{3}");
		// The matcher runs over the original String rather than the builder. Both hold the same
		// characters, so m.start() and m.end() address the same range in each.
		Matcher m = pattern.matcher(string);
		// These three locals are reused across matches. myDrawable is set either in the try block
		// or in its catch before it is used, so it never carries the previous match's image.
		String col;
		int mapId;
		Drawable myDrawable;

		// find() resumes after the end of the previous match, so matches do not overlap and this
		// loop spans each range at most once. A string with no escape text gives no match and is
		// returned as a builder without spans.
		while (m.find()) {
			try {
				// The whole matched text, backslashes included, is the lookup key. A match such as
				// a surrogate pair followed by the FE0F escape is looked up as that three-escape
				// text, not as the pair alone.
				col = m.group();
				// If the lookup gives null, the cast passes but unboxing into the int throws
				// NullPointerException; a value that is not an Integer throws ClassCastException.
				// Both land in the catch, which is how an unmapped sequence gets the placeholder.
				mapId = (Integer) EmojiHashmapUnicodeToDrawable.emojiMap.get(col);
				// An id with no matching resource makes getDrawable throw
				// Resources.NotFoundException, which also goes to the placeholder path.
				myDrawable = context.getResources().getDrawable(mapId);
			} catch (Exception e) {
				// unknown code: fall back to the placeholder icon
				myDrawable = context.getResources().getDrawable(
						R.drawable.edit_pencil);
			}

			// ImageSpan sizes and draws its drawable from the drawable's bounds, so without this
			// call the image would have zero size. 20 by 20 is in pixels, not density-independent
			// units, so the image is not scaled for screen density or for the text size. The
			// placeholder gets the same bounds.
			myDrawable.setBounds(0, 0, 20, 20);

			// getSpans returns the ImageSpans that overlap the range. The builder came from a
			// plain String, so any span seen here was placed by an earlier pass of this same loop.
			ImageSpan[] spans = ssb.getSpans(m.start(), m.end(),
					ImageSpan.class);
			// An empty branch: when a span already covers the range the drawable is dropped and
			// the loop moves to the next match.
			if (spans != null && spans.length != 0) {
				// already covered by a span
			} else {
				// With SPAN_EXCLUSIVE_EXCLUSIVE, text later inserted exactly at either edge of the
				// range is not taken into the span, so edits next to an image do not stretch it.
				ssb.setSpan(new ImageSpan(myDrawable), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
		// Every match ends up under a span, a mapped image or the placeholder, while text outside
		// the matches is left as is. For example, for the text ab followed by one unmapped escape,
		// the placeholder span covers positions 2 to 8, the six escape characters.
		return ssb;
	}

	// Puts image spans from the emoji map over escaped emoji code sequences
	public static CharSequence addSmileySpans(Context context,
			CharSequence text) {
		// Here the builder is made from a CharSequence. If text is Spanned, its existing spans are
		// copied into the builder, and those count in the span check below.
		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		// The outer loop runs once per map entry, and each pass rescans the whole text with the
		// same regex. Only matches equal to the entry's key get that entry's image, so each match
		// shows the image of the code it encodes.
		for (Map.Entry entry : (Set<Map.Entry>) EmojiHashmapUnicodeToDrawable.emojiMap
				.entrySet()) {
			// The pattern is compiled again on every entry, even though it never changes. It is
			// the pattern of checkForUnSupportedEmoji.
			Pattern pattern = Pattern
					.compile("\\\\u[dD]83[cC]\\\\u[dD][dD][eEfF][0-9a-fA-F]\\\\u[dD]83[cC]\\\\u[dD][dD][eEfF][0-9a-fA-F]|\\\\u[dD][89abAB][0-9a-zA-Z]{2}\\\\u[dD][c-fC-F][0-9a-zA-Z]{2}(?:\\\\u[fF][eE]0[fF])?|\\\\u[0-9a-zA-Z]{4}(?:\\\\u[fF][eE]0[fF])?|[0-9#]{1}\\\\u[0-9a-zA-Z]{4}|\\\\[0-9]{3}");
			// The matcher reads text, not builder; the builder never changes its characters, so
			// offsets agree. A fresh matcher per entry means the whole text is scanned on every
			// pass: with k map entries and m matches, the equality test below runs k times m
			// times.
			Matcher matcher = pattern.matcher(text);
			// Every pass finds the same matches in the same order, since neither the text nor the
			// pattern changes between passes.
			while (matcher.find()) {
				// matcher.group() is a String, so the key must be a String with exactly the same
				// characters, including the case of the hex digits, for this test to pass; a key
				// of any other type never equals it.
				if (!matcher.group().equals(entry.getKey())) {
					continue;
				}
				// A bitmap is decoded for every match equal to the entry's key, even when the span check
				// below will throw it away. An id that does not resolve to a bitmap gives null
				// from decodeResource.
				Bitmap drawable = BitmapFactory.decodeResource(
						context.getResources(),
						((Integer) entry.getValue()).intValue());
				// Spans found here can only come from the input text: within this method only the
				// entry whose key equals this exact text places a span on this range, and a map
				// holds each key once.
				ImageSpan[] spans = builder.getSpans(matcher.start(),
						matcher.end(), ImageSpan.class);
				// Empty branch: the range keeps its earlier span and the decoded bitmap is
				// dropped.
				if (spans != null && spans.length != 0) {
				} else {
					// An ImageSpan built from a Bitmap takes its size from the bitmap, so unlike
					// checkForUnSupportedEmoji the image is not forced to 20 by 20 pixels.
					builder.setSpan(new ImageSpan(drawable), matcher.start(),
							matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		// Matches whose text equals no key get no span and show as raw escape text, whereas
		// checkForUnSupportedEmoji puts the placeholder there.
		return builder;
	}

	// round-trips the string through UTF-8
	public static String unicodeToUTF(String unicodeStr) {
		// The only checked exception here is UnsupportedEncodingException, which cannot occur for
		// UTF-8 since every Java platform supports it. In practice the catch sees a
		// NullPointerException when unicodeStr is null, and the method then returns null.
		try {
			// Encoding turns each valid surrogate pair into one four-byte sequence and writes an
			// unpaired surrogate as the byte for '?'.
			byte utf8Str[] = unicodeStr.getBytes("UTF-8");
			// Decoding the bytes just written gives back the same characters for well-formed
			// input, so the result differs from the input only where unpaired surrogates were.
			unicodeStr = new String(utf8Str, "UTF-8");
		} catch (Exception e) {
		}
		// Returns either the round-tripped text or, when the try failed, the parameter as it came
		// in.
		return unicodeStr;
	}

}
