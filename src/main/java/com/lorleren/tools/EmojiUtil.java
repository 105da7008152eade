package com.lorleren.tools;

/**
 * Detects and removes Unicode emoji in typed text. The app's own emotions are text tags and are
 * not touched. filterEmoji removes exactly what containsEmoji detects, so filtered text never
 * contains emoji again (TextCountWatcher relies on that to stop re-filtering).
 */
public class EmojiUtil {

	/**
	 * Emoji code points: the pictograph planes U+1F000-U+1FAFF, miscellaneous symbols and
	 * dingbats U+2600-U+27BF, U+2B00-U+2BFF (stars, arrows), the emoji joiner U+200D, the keycap
	 * mark U+20E3 and variation selector U+FE0F. Unpaired surrogates count as emoji too.
	 */
	private static boolean isEmoji(int cp) {
		return (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
				|| (cp >= 0x2B00 && cp <= 0x2BFF) || cp == 0x200D || cp == 0x20E3 || cp == 0xFE0F
				|| (cp >= 0xD800 && cp <= 0xDFFF);
	}

	public static boolean containsEmoji(String source) {
		if (source == null) {
			return false;
		}
		for (int i = 0; i < source.length();) {
			int cp = source.codePointAt(i);
			if (isEmoji(cp)) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	/** The text without emoji, e.g. "a\uD83D\uDE00b" gives "ab"; null stays null. */
	public static String filterEmoji(String source) {
		if (source == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(source.length());
		for (int i = 0; i < source.length();) {
			int cp = source.codePointAt(i);
			if (!isEmoji(cp)) {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}
}
