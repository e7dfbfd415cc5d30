/*
 * Holds one global, mutable maximum cadence delay, starting at zero.
 */
package somo.android.test;

public class TestManager {

    public static long maxCadenceDelay = 0;
}
