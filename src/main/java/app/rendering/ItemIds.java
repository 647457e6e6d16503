/*
 * Holds one fixed integer id constant shared as a compile-time value.
 */
package app.rendering;

public final class ItemIds {

    public static final int itemId = 2131362062;
}
