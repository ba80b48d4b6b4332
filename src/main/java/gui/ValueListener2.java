/*
 * Callback through which an item reports a new int or boolean value.
 */
package gui;

public interface ValueListener2 {
	public void onIntChanged(Object item,int value);
	public void onBoolChanged(Object item,boolean value);
}
