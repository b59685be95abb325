/**
 * Math Utility is a static class that has the following functions:
 * 1. An integer sqrt algorithm method.
 * 2. A vector subtraction method.
 */
public abstract class MathUtil
{
    /**
     * Integer <b>squere root</b> algorithm method. It calculate square root
     * of an integer based on algebraic operation without floating point
     * number.
     *
     * @param value a non-negative integer value.
     * @return square root of value as an integer value.
     */
    public static final int isqrt(int value)
    {
        if (value < 100)
        {
            // cal squere root of integers between 0-99.
            int i = 9;
            while (value < i * i) i--;
            return i;
        }
        else
        {
            // Digit by digit: root of value/100, then the largest next digit a that fits, e.g.
            // 150: root 1, s = 50, a = 2, result 12. Rounds down.
            int sqrt = isqrt(value / 100);
            int s = value - sqrt * sqrt * 100;
            int a = s / (sqrt * 20);
            while (a * (sqrt * 20 + a) > s) a--;
            return sqrt * 10 + a;
        }
    }

    /**
     * Calculates vector subtraction.
     *
     * @param a     vector (as operand #1)
     * @param b     vector (as operand #2)
     * @return      a subtracted by b vector. = C(a.x - b.x, a.y - b.y, a.z - b.z)
     */
    public static final Vector3 subtract(Vector3 a, Vector3 b) {
        return new Vector3(a.dx - b.dx, a.dy - b.dy, a.dz - b.dz);
    }
}
