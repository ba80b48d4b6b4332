/*
 * Checks ResponseParser on a sample portal reply: element text read as int, string and bytes, a
 * ParseException carrying the tag for a missing element, a non-number or a null response, and its
 * Base64 decoders writing into buffers the caller sizes.
 */
package jaldaRo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ResponseParserTest {
	/**
	 * result_id has spaces around -203, so getInt must trim them; keyid is empty, so an empty
	 * element must read as "" rather than as missing.
	 */
	private static final String XML = "<pda_command><command_data_block>\n<result_id> -203 </result_id>\n"
			+ "<sessionid>ab12</sessionid><keyid></keyid><picpass_bin>YWJj</picpass_bin></command_data_block></pda_command>";

	@Test
	public void readsElementText() throws ParseException {
		ResponseParser p = new ResponseParser(XML.getBytes());
		assertEquals(-203, p.getInt("result_id"));
		assertEquals("ab12", p.getString("sessionid"));
		assertEquals("", p.getString("keyid"));
		assertArrayEquals("YWJj".getBytes(), p.getBytes("picpass_bin"));
	}

	@Test
	public void missingElementOrNoResponseThrows() {
		expectParseException(new ResponseParser(XML.getBytes()), "fee_comment");
		// A value that is not a number also throws.
		expectParseException(new ResponseParser("<result_id>ok</result_id>".getBytes()), "result_id");
		// A network failure gives null: never a default result of 0.
		expectParseException(new ResponseParser(null), "result_id");
	}

	private static void expectParseException(ResponseParser p, String tag) {
		try {
			p.getInt(tag);
			fail("no ParseException for " + tag);
		} catch (ParseException e) {
			// The message must be the tag that was asked for.
			assertEquals(tag, e.getMessage());
		}
	}

	@Test
	public void decodesBase64IntoCallerSizedBuffer() {
		byte[] src = "/+7dzLuqmYh3ZlVEMyIRAA==".getBytes();
		// 24 Base64 characters give a buffer of (24 + 2) / 4 * 3 = 18 bytes; only 16 are decoded
		// and the last two must stay 0.
		byte[] dst = new byte[(src.length + 2) / 4 * 3];
		ResponseParser.decodeBase64(src, dst);
		byte[] expect = new byte[18];
		for (int i = 0; i < 16; i++) {
			expect[i] = (byte) (0xFF - i * 0x11);
		}
		assertArrayEquals(expect, dst);
		byte[] three = new byte[3];
		// Padded input: two decoded bytes in a three-byte buffer leave the third at 0.
		ResponseParser.decodeInto("YWI=".getBytes(), three);
		assertArrayEquals(new byte[] { 'a', 'b', 0 }, three);
	}
}
