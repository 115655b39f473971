/*
 * Static helpers for decimal arithmetic on numeric strings. Each method parses its operands as
 * BigDecimal, computes exactly, and where needed rounds to a scale. It then converts the result to
 * double and formats it with "#.##", which drops trailing zeros and shows at most two fraction
 * digits unless a method raises that limit. Every call sets the process-wide default locale to US
 * so the formatter uses '.' as the separator. Non-numeric input makes the BigDecimal constructor
 * throw NumberFormatException.
 */
package app.helpers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 数学计算类，用来处理精确的小数运算
 * */
 
public class DecimalMath {
 
    /**
     * 加法
     * @param value0 被加数
     * @param value1 加数
     */
    public static String add(String value0, String value1) {
        BigDecimal bigDecimal1 = new BigDecimal(value0);
        BigDecimal bigDecimal2 = new BigDecimal(value1);
        Locale.setDefault(Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        // Only the formatter rounds here, in its default half-even mode, e.g. "2.50" + "1.00" =
        // 3.50 gives "3.5".
        return df.format(bigDecimal1.add(bigDecimal2).doubleValue());
    }
 
    /**
     * 减法
     * @param value0 被减数
     * @param value1 减数
     */
    public static String subtract(String value0, String value1) {
        BigDecimal bigDecimal1 = new BigDecimal(value0);
        BigDecimal bigDecimal2 = new BigDecimal(value1);
        Locale.setDefault(Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(bigDecimal1.subtract(bigDecimal2).doubleValue());
    }
 
    /**
     * 乘法
     * @return 乘积，四舍五入保留两位小数
     */
    public static String multiply(String value0, String value1) {
        BigDecimal bigDecimal1 = new BigDecimal(value0);
        BigDecimal bigDecimal2 = new BigDecimal(value1);
        Locale.setDefault(Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        // The product is rounded half-up to two places before formatting, e.g. "1.25" × "1.1" =
        // 1.375 gives "1.38". A large double may print as "1.0E7", which BigDecimal still parses.
        String strResult = bigDecimal1.multiply(bigDecimal2).doubleValue()+"";
        strResult = roundHalfUpToScale(strResult, 2);
        return df.format(Double.parseDouble(strResult));
    }
 
    /**
     * 除法
     * 默认位数 2位
     * 结果 四舍五入
     */
    public static String divide(String value0, String value1) {
        return divideWithScale(value0, value1, 2);
    }
 
    /**
     * 除法
     * 结果 四舍五入
     * @param value0 被除数
     * @param value1 除数
     * @param scale 结果保留的小数位数
     */
    private static String divideWithScale(String value0, String value1, int scale) {
        // A zero divisor makes BigDecimal.divide throw ArithmeticException further down.
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        BigDecimal bigDecimal1 = new BigDecimal(value0);
        BigDecimal bigDecimal2 = new BigDecimal(value1);
        Locale.setDefault(Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        bigDecimal1.divide(bigDecimal2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Example: "1" / "8" = 0.125, half-up to two places gives 0.13 and "0.13".
        return df.format(bigDecimal1.divide(bigDecimal2, scale, BigDecimal.ROUND_HALF_UP).doubleValue());
    }
 
    /**
     * 四舍五入到指定的位数
     * @param value0 要被四舍五入的数
     * @param scale 保留几位
     */
    public static String roundHalfUpToScale(String value0, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        BigDecimal bigDecimal1 = new BigDecimal(value0);
        BigDecimal bigDecimal2 = new BigDecimal("1");
        Locale.setDefault(Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        // Raising the fraction limit to scale lets results with more than two places show,
        // overriding the pattern's two.
        df.setMaximumFractionDigits(scale);
        // Dividing by 1 with a scale is what rounds, e.g. "2.345" at scale 2 gives 2.35.
        return df.format(bigDecimal1.divide(bigDecimal2, scale,
                BigDecimal.ROUND_HALF_UP).doubleValue());
    }
 
    /**
     * 舍尾到指定的位数
     * @param scale 舍尾几位
     */
    public static String floorToScale(String value0, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
 
        BigDecimal bigDecimal1 = new BigDecimal(value0);
        BigDecimal bigDecimal2 = new BigDecimal("1");
        Locale.setDefault(Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        df.setMaximumFractionDigits(scale);
        // Floor rounds toward negative infinity: "2.339" at scale 2 gives "2.33", but "-2.331"
        // gives "-2.34".
        return df.format(bigDecimal1.divide(bigDecimal2, scale, BigDecimal.ROUND_FLOOR)
                .doubleValue());
    }
 
    /**
     * 入位到指定的位数
     * @return 2.33   保留1位 2.4  3.55 保留1位 3.6
     */
    public static String ceilToScale(String value0, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
 
        BigDecimal bigDecimal1 = new BigDecimal(value0);
        BigDecimal bigDecimal2 = new BigDecimal("1");
        Locale.setDefault(Locale.US);
        DecimalFormat df = new DecimalFormat("#.##");
        df.setMaximumFractionDigits(scale);
        // Ceiling rounds toward positive infinity, so "-2.33" at scale 1 gives "-2.3".
        return df.format(bigDecimal1.divide(bigDecimal2, scale, BigDecimal.ROUND_CEILING).doubleValue());
    }
}
