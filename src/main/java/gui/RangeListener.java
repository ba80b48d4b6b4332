/*
 * Declares one callback that receives two int values.
 */
package gui;

public interface RangeListener {
    public abstract void onRangeChanged(int i, int j);
}
