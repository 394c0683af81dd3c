/*
 * Number and date helpers: abbreviating large values with a power-of-1000 unit, rounding,
 * DecimalFormat output, the angle between two points, and the bounds of a locale's week. The two
 * format overloads share the suffixes table and use floorEntry to pick the largest power of 1000
 * not above the value. getDivisorUnit and getDivisorValue return the matching unit letter and
 * divisor through the same chain of thresholds. MyLocalizedWeek derives both ends of the week once
 * from the locale and applies them to today or to a given date.
 */
package fr.pelsator.nds.lib.commons;

import java.awt.Point;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class MathUtils {

    /**
     * Returns the unit for the largest power of 1000 not above value, so 2,500,000 gives "M".
     * Values below 1000, negatives included, give an empty string, and a null value throws on
     * unboxing. The thousands unit is uppercase "K" here, while the suffixes table uses "k".
     */
    public static String getDivisorUnit(Double value) {
        if (value >= 1000) {
            if (value >= 1000000) {
                if (value >= 1000000000) {
                    if (value >= 1000000000000L) {
                        if (value >= 1000000000000000L) {
                            return "P";
                        }
                        return "T";
                    }
                    return "G";
                }
                return "M";
            }
            return "K";
        }
        return "";
    }


    /**
     * Week bounds for one locale; the no-argument getters take today's date in the system default
     * time zone read when the class loads.
     */
    public static class MyLocalizedWeek {
        private static final ZoneId TZ = ZoneId.systemDefault();

        private final Locale locale;

        private final DayOfWeek firstDayOfWeek;
        private final DayOfWeek lastDayOfWeek;

        public MyLocalizedWeek(Locale locale) {
            this.locale = locale;

            firstDayOfWeek = WeekFields.of(locale).getFirstDayOfWeek();
            // The day before the first day, wrapping round the week: for Monday (1), (1+5)%7+1 =
            // 7, which is Sunday; for Sunday (7), (7+5)%7+1 = 6, which is Saturday.
            lastDayOfWeek  = DayOfWeek.of((firstDayOfWeek.getValue() + 5) % DayOfWeek.values().length + 1);
        }

        public LocalDate getFirstDay() {
            // previousOrSame keeps today when it already is the first day; getLastDay likewise
            // keeps today when it is the last day.
            return LocalDate.now(TZ).with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
        }

        public LocalDate getLastDay() {
            return LocalDate.now(TZ).with(TemporalAdjusters.nextOrSame(lastDayOfWeek));
        }


        /**
         * Moves back to the week's first day but keeps the time of day and zone of ld, so callers
         * set the time themselves.
         */
        public ZonedDateTime getFirstDay(ZonedDateTime ld) {
            return ld.with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
        }

        public ZonedDateTime getLastDay(ZonedDateTime ld) {
            return ld.with(TemporalAdjusters.nextOrSame(lastDayOfWeek));
        }



        @Override public String toString() {
            return String.format("The %s week starts on %s and ends on %s", locale.getDisplayName(), firstDayOfWeek, lastDayOfWeek);
        }
    }


    /**
     * Console demo that prints formatNoSuffix results for large, negative and infinite values.
     */
    public static void main(String[] args) throws IOException {
        System.out.println(formatNoSuffix(1000000.0255425, 2));
        System.out.println(formatNoSuffix(-1000000.0255425, 1));
        System.out.println(formatNoSuffix(Double.POSITIVE_INFINITY, 1));
        System.out.println(formatNoSuffix(Double.NEGATIVE_INFINITY, 1));
        System.exit(0);

        Double d1 = 3427.3054629629605d;
        System.out.println(d1);
        System.out.println(d1.floatValue());

        System.out.println(format(d1));
        MyLocalizedWeek frenchWeek = new MyLocalizedWeek(Locale.FRANCE);

        ZonedDateTime date = ZonedDateTime.now().minusMonths(2);

        YearMonth month = YearMonth.from(date);

        System.out.println("TETS : " + date.withDayOfMonth(month.lengthOfMonth()));
        Calendar cal = Calendar.getInstance();
        cal.setTime(Date.from(date.toInstant()));
        System.out.println("TETS2 : " + cal.get(Calendar.WEEK_OF_YEAR));

        // Steps one week at a time from two months back and prints the bounds of each French week
        // that has fully ended. Times are forced to 00:00:00 and 23:59:59 so each pair spans whole
        // days.
        while (date.isBefore(ZonedDateTime.now())) {
            ZonedDateTime firstday = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
            ZonedDateTime lastday  = frenchWeek.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));

            if (lastday.isBefore(ZonedDateTime.now())) {
                System.out.println(firstday);
                System.out.println(lastday);
            }
            date = date.plusWeeks(1);
        }
    }



    /**
     * Divisor matching getDivisorUnit's thresholds, returned as a float; 2,500,000 gives 1000000,
     * and values below 1000, negatives included, give 1.
     */
    public static float getDivisorValue(Double value) {
        if (value >= 1000) {
            if (value >= 1000000) {
                if (value >= 1000000000) {
                    if (value >= 1000000000000L) {
                        if (value >= 1000000000000000L) {
                            return 1000000000000000.0F;
                        }
                        return 1000000000000.0F;
                    }
                    return 1000000000;
                }
                return 1000000;
            }
            return 1000;
        }
        return 1;
    }

    /**
     * Maps power-of-1000 thresholds to suffix letters. The map is sorted, so floorEntry finds the
     * largest threshold not above a value; anything from 1e18 up, infinity included, uses "E".
     */
    private static final NavigableMap<Double, String> suffixes = new TreeMap<> ();
    static {
        suffixes.put(1_000., "k");
        suffixes.put(1_000_000., "M");
        suffixes.put(1_000_000_000., "G");
        suffixes.put(1_000_000_000_000., "T");
        suffixes.put(1_000_000_000_000_000., "P");
        suffixes.put(1_000_000_000_000_000_000., "E");
    }

    public static BigDecimal round(float d, int decimalPlace) {

        // Built from Float.toString, so the decimal is the float's shortest printed form rather
        // than its exact binary value. For example, round(2.345f, 2) goes through "2.345" to 2.35
        // with HALF_UP.
        BigDecimal bd = new BigDecimal(Float.toString(d));

        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);

        return bd;
    }

    public static String format(Double value) {

        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(2);

        // Double.MIN_VALUE, the smallest positive double, is shown as 1.
        if (value == Double.MIN_VALUE) return format(1d);

        // A negative value is formatted by its magnitude with a leading minus, so -3427.3 gives
        // "-3.43k".
        if (value < 0) return "-" + format(-value);
        if (value < 1000) return f.format(value);

        Map.Entry<Double, String> e = suffixes.floorEntry(value);

        Double divideBy = e.getKey();
        String suffix = e.getValue();

        // Divides by a tenth of the threshold and then by ten again. For 3427.3 the entry is 1000
        // and "k": 3427.3 / 100 = 34.273, then 3.4273 prints as "3.43k" with two fraction digits.
        Double truncated = value / (divideBy / 10);

        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10d);

        return hasDecimal ? f.format(truncated / 10d) + suffix : f.format(truncated / 10d) + suffix;
    }

    /**
     * Same steps as format(Double) but with maxDigit fraction digits; Double.MIN_VALUE still goes
     * through the two-digit overload.
     */
    public static String format(Double value, int maxDigit) {

        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(maxDigit);

        if (value == Double.MIN_VALUE) return format(1d);

        if (value < 0) return "-" + format(-value, maxDigit);
        if (value < 1000) return f.format(value);

        Map.Entry<Double, String> e = suffixes.floorEntry(value);

        Double divideBy = e.getKey();
        String suffix = e.getValue();

        Double truncated = value / (divideBy / 10);

        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10d);

        return hasDecimal ? f.format(truncated / 10d) + suffix : f.format(truncated / 10d) + suffix;
    }

    /**
     * Plain DecimalFormat output in the default locale, with grouping and at most maxDigit
     * fraction digits, and no unit suffix.
     */
    public static String formatNoSuffix(Double value, int maxDigit) {
        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(maxDigit);
        return f.format(value);
    }

    /**
     * Direction from source to target in radians within [0, 2π), measured from the positive x axis
     * toward positive y. Equal points give 0/0 and so return NaN.
     */
    public static double calculateAngle(Point source, Point target) {
        double a = target.x - source.x;
        double b = target.y - source.y;

        double theta, length = Math.sqrt(Math.pow(a, 2) + Math.pow(b,2));

        double p = length;
        // asin of |b| over the length gives the angle to the x axis in [0, π/2], and the signs of
        // b and then a move it into the right quadrant. For example, a difference of (-1, 1) gives
        // π/4, then π - π/4 = 3π/4.
        theta = Math.asin(Math.abs(b) / p);

        if(b < 0)  theta = -theta;
        if(a < 0)  theta = Math.PI - theta;

        // normalize into [0, 2*PI)
        theta = theta % (2*Math.PI);
        // Only a negative b with a non-negative a leaves theta negative; for example (0, -1) gives
        // -π/2, which becomes 3π/2.
        if(theta < 0)
            theta += 2*Math.PI;


        return theta;
    }
}
