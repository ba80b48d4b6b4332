/*
 * Its message is the name of the missing or unreadable element.
 */
package jaldaRo;

// 门户应答中找不到所需的元素，或应答为空。
public class ParseException extends Exception {
	public ParseException(String tag) {
		super(tag);
	}
}
