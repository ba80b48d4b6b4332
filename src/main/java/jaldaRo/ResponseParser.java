/*
 * Finds elements by plain text search instead of XML parsing. getString takes the text between the
 * first opening tag and the next matching closing tag, then trims it. getInt and getBytes build on
 * getString, and any miss becomes a ParseException.
 */
package jaldaRo;

// 门户应答的解析器：读取XML元素的文本，并提供base64解码。
public class ResponseParser {
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private String text;

	// 网络失败时应答为null，此后每个读取方法都抛出ParseException。
	public ResponseParser(byte[] response) {
		if (response != null) {
			text = new String(response);
		}
	}

	public String getString(String tag) throws ParseException {
		int start = (text == null) ? -1 : text.indexOf("<" + tag + ">");
		int end = (start < 0) ? -1 : text.indexOf("</" + tag + ">", start);
		if (end < 0) {
			throw new ParseException(tag);
		}
		// The extra 2 skips the angle brackets: for tag "code", "<code>" is 6 long, so the text
		// begins at start+6.
		return text.substring(start + tag.length() + 2, end).trim();
	}

	public int getInt(String tag) throws ParseException {
		try {
			return Integer.parseInt(getString(tag));
		} catch (NumberFormatException e) {
			throw new ParseException(tag);
		}
	}

	// 返回元素中未解码的base64文本。
	public byte[] getBytes(String tag) throws ParseException {
		return getString(tag).getBytes();
	}

	// 把base64文本src解码到dst，遇到'='结束；dst至少要有(src.length+2)/4*3个字节。
	public static void decodeBase64(byte[] src, byte[] dst) {
		int bits = 0, count = 0, n = 0;
		for (int i = 0; i < src.length && src[i] != '='; i++) {
			// Each character adds 6 bits, and once 8 or more are held the top 8 leave as a byte,
			// so 4 characters give 3 bytes.
			bits = (bits << 6) | BASE64.indexOf(src[i]);
			count += 6;
			if (count >= 8) {
				count -= 8;
				dst[n++] = (byte) (bits >> count);
			}
		}
	}

	public static void decodeInto(byte[] src, byte[] dst) {
		decodeBase64(src, dst);
	}
}
