/*
 * Declares one callback that takes an int and an Object argument.
 */
package gui;

public interface ValueListener {
    public abstract void onEvent(int i, Object obj);
}
