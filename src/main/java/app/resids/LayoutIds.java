/*
 * Holds two fixed integer id constants, each usable as a compile-time value.
 */
package app.resids;

public final class LayoutIds {

    public static final int firstId = 2131362625;

    public static final int secondId = 2131362879;
}
