/*
 * Contract for looking up an availability flag, a label and a string by integer id.
 */
package app.lookup;

public interface IntStringLookup {
    boolean isAvailable(int id);
    String getLabel(int id);
    String getString(int id);
}
