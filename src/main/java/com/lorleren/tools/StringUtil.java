package com.lorleren.tools;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers: stock market type, input checks (they return an error text, or null when the
 * input is fine), number formatting, version comparison, pinyin initials and small HTML/URL
 * clean-ups.
 */
public class StringUtil {

	private static StringUtil instance;

	private static final Pattern A_TAG = Pattern.compile("</?a(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PHONE = Pattern.compile("1\\d{10}");
	private static final Pattern PASSWORD = Pattern.compile("[0-9A-Za-z]{6,16}");
	private static final Pattern NICK = Pattern.compile("[0-9A-Za-z_\\-\u4e00-\u9fa5]+");

	// GB2312 区位码 where each pinyin initial starts (first-level hanzi, 1601-5589), and the
	// initials; no hanzi reads with i, u or v.
	private static final int[] GB_BOUNDARY = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
			3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };
	private static final char[] GB_LETTER = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O',
			'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

	private StringUtil() {
	}

	public static synchronized StringUtil getInstance() {
		if (instance == null) {
			instance = new StringUtil();
		}
		return instance;
	}

	/**
	 * Market of a stock code by its suffix: 1 for Shanghai/Shenzhen A-shares (".sh", ".sz"),
	 * 2 for Hong Kong (".hk"), 0 for anything else (including null).
	 */
	public int checkStockType(String code) {
		if (TextUtils.isEmpty(code)) {
			return 0;
		}
		String lower = code.trim().toLowerCase(Locale.US);
		if (lower.endsWith(".sh") || lower.endsWith(".sz")) {
			return 1;
		}
		if (lower.endsWith(".hk")) {
			return 2;
		}
		return 0;
	}

	/**
	 * Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"; missing parts
	 * count as 0). Returns 1 when a is newer than b, 2 when it is older, 0 when equal.
	 */
	public int versionCompare(String a, String b) {
		String[] pa = TextUtils.isEmpty(a) ? new String[0] : a.trim().split("\\.");
		String[] pb = TextUtils.isEmpty(b) ? new String[0] : b.trim().split("\\.");
		int n = Math.max(pa.length, pb.length);
		for (int i = 0; i < n; i++) {
			long va = i < pa.length ? leadingNumber(pa[i]) : 0;
			long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
			if (va > vb) {
				return 1;
			} else if (va < vb) {
				return 2;
			}
		}
		return 0;
	}

	private long leadingNumber(String part) {
		long value = 0;
		for (int i = 0; i < part.length() && i < 18; i++) {
			char ch = part.charAt(i);
			if (ch < '0' || ch > '9') {
				break;
			}
			value = value * 10 + (ch - '0');
		}
		return value;
	}

	/** Error text for a phone number that is not 11 digits starting with 1; null when valid. */
	public String checkPhoneFormat(String phone) {
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(phone.trim())) {
			return "手机号不能为空";
		}
		if (!PHONE.matcher(phone.trim()).matches()) {
			return "手机号格式不正确";
		}
		return null;
	}

	/**
	 * Error text for a password that is not 6-16 letters or digits; null when valid. The text has
	 * no subject so callers can prefix it ("旧"/"新").
	 */
	public String checkPassWordFormat(String passwd) {
		if (TextUtils.isEmpty(passwd)) {
			return "密码不能为空";
		}
		if (passwd.length() < 6 || passwd.length() > 16) {
			return "密码长度应为6-16位";
		}
		if (!PASSWORD.matcher(passwd).matches()) {
			return "密码只能由字母和数字组成";
		}
		return null;
	}

	/**
	 * Error text for a nick name; null when valid. Allowed are Chinese characters, letters,
	 * digits, "_" and "-"; the length counts a Chinese character as 2 and must be 2-20.
	 */
	public String checkNickName(String nick) {
		if (TextUtils.isEmpty(nick) || TextUtils.isEmpty(nick.trim())) {
			return "昵称不能为空";
		}
		if (!NICK.matcher(nick).matches()) {
			return "昵称只能包含中文、字母、数字、下划线和减号";
		}
		int length = 0;
		for (int i = 0; i < nick.length(); i++) {
			length += nick.charAt(i) < 128 ? 1 : 2;
		}
		if (length < 2 || length > 20) {
			return "昵称长度应为2-20个字符(一个汉字占两个字符)";
		}
		return null;
	}

	/** Two decimals, e.g. 12.345 gives "12.35" and -0.5 gives "-0.50". */
	public String formatDouble(double value) {
		return String.format(Locale.CHINA, "%.2f", value);
	}

	/**
	 * Upper-case initial of a nick for the contact index: the letter itself for Latin letters,
	 * the pinyin initial for first-level GB2312 hanzi, "#" for anything else (also null/empty).
	 */
	public String getFirstCharacterLetter(String nick) {
		if (TextUtils.isEmpty(nick)) {
			return "#";
		}
		char ch = nick.trim().isEmpty() ? ' ' : nick.trim().charAt(0);
		if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
			return String.valueOf(ch).toUpperCase(Locale.US);
		}
		if (ch < 128) {
			return "#";
		}
		try {
			byte[] gb = String.valueOf(ch).getBytes("GB2312");
			if (gb.length != 2) {
				return "#";
			}
			int code = ((gb[0] & 0xff) - 160) * 100 + ((gb[1] & 0xff) - 160);
			for (int i = 0; i < GB_LETTER.length; i++) {
				if (code >= GB_BOUNDARY[i] && code < GB_BOUNDARY[i + 1]) {
					return String.valueOf(GB_LETTER[i]);
				}
			}
		} catch (Exception e) {
			// charset missing: fall through
		}
		return "#";
	}

	/** Lower-case hex MD5 of the UTF-8 bytes; null for null input. */
	public String getMD5(String text) {
		if (text == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** Drops &lt;a ...&gt; and &lt;/a&gt; tags and keeps their text: "&lt;a href='x'&gt;@Tom&lt;/a&gt; hi" gives "@Tom hi". */
	public String removeATag(String html) {
		if (html == null) {
			return null;
		}
		return A_TAG.matcher(html).replaceAll("");
	}

	/**
	 * Undoes URL escaping of a parameter value: "%uXXXX" (JavaScript escape) becomes that
	 * character, runs of "%XX" are decoded as UTF-8 bytes (as Latin-1 when they are no valid
	 * UTF-8). Anything else, including malformed escapes, is kept as it is.
	 */
	public String unescape(String src) {
		if (src == null || src.indexOf('%') < 0) {
			return src;
		}
		StringBuilder out = new StringBuilder(src.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < src.length()) {
			char ch = src.charAt(i);
			if (ch == '%' && i + 1 < src.length() && (src.charAt(i + 1) == 'u' || src.charAt(i + 1) == 'U')
					&& isHex(src, i + 2, 4)) {
				flushBytes(bytes, out);
				out.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
				i += 6;
			} else if (ch == '%' && isHex(src, i + 1, 2)) {
				bytes.write(Integer.parseInt(src.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				flushBytes(bytes, out);
				out.append(ch);
				i++;
			}
		}
		flushBytes(bytes, out);
		return out.toString();
	}

	private boolean isHex(String s, int start, int count) {
		if (start + count > s.length()) {
			return false;
		}
		for (int i = start; i < start + count; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	private void flushBytes(ByteArrayOutputStream bytes, StringBuilder out) {
		if (bytes.size() == 0) {
			return;
		}
		byte[] raw = bytes.toByteArray();
		bytes.reset();
		try {
			out.append(Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)));
		} catch (CharacterCodingException e) {
			out.append(new String(raw, Charset.forName("ISO-8859-1")));
		}
	}
}
