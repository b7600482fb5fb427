/*
 * Overrides equals with an integer division by zero, so every call throws ArithmeticException.
 */
package game;

public final class ZeroDivisionCheck {
    public final boolean equals(Object object) {
        System.out.println(1 / 0);
        return false;
    }
}
