package com.solneren.app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Money arithmetic on decimal values, so sums such as 0.1 + 0.2 come out exact.
 */
public class ArithUtils {

    public static double add(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).add(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    public static double mul(double v1, double v2) {
        return new BigDecimal(Double.toString(v1)).multiply(new BigDecimal(Double.toString(v2))).doubleValue();
    }

    /**
     * The amount with two decimals, rounded half up: 5 gives "5.00", 1.005 gives "1.01".
     */
    public static String round2(double v) {
        return new BigDecimal(Double.toString(v)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
