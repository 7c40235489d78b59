/*
 * Computes factor1 × factor2 + addend1 + addend2 in int arithmetic; for example, 3, 4, 5, 6 gives
 * 23.
 */
package app.util;

public final class MathUtils {
    public static int multiplyAdd(int factor1, int factor2, int addend1, int addend2) {
        return ((factor1 * factor2) + addend1) + addend2;
    }
}
