/*
 * Static helpers for scaling numbers to SI-style units (k, M, G, T, P, E), formatting doubles with
 * a bounded number of fraction digits, rounding floats, computing the angle between two points,
 * and finding the first and last day of a locale's week. The unit helpers and the formatting
 * helpers work independently: getDivisorUnit and getDivisorValue use nested threshold checks,
 * while format looks up the static suffix map. MyLocalizedWeek fixes its week bounds once, at
 * construction. main prints a few sample formats and then exits.
 */
package fr.fenvavio.common;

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
	 * Walks nested thresholds from 1e3 up to 1e15, so 2500.0 yields "K" and anything below 1000,
	 * including negatives, yields an empty string; the Double is unboxed, so null throws.
	 */
	public static String getDivisorUnit(final Double value) {
        if (value >= 1000) {
            if (value >= 1000000) {
                if (value >= 1000000000) {
                    if (value >= 1000000000000L) {
                        if (value >= 1000000000000000L) {
                            return "P";
                        } else return "T";
                    } else return "G";
                } else return "M";
            } else return "K";
        }
        return "";
    }
	
	/**
	 * Mirrors getDivisorUnit threshold for threshold, so 2500.0 yields 1000f and 2500 / 1000f
	 * gives the scaled 2.5 to pair with "K"; below 1000 it returns 1 so dividing leaves the value
	 * unchanged.
	 */
	public static float getDivisorValue(final Double value) {
        if (value >= 1000) {
            if (value >= 1000000) {
                if (value >= 1000000000) {
                    if (value >= 1000000000000L) {
                        if (value >= 1000000000000000L) {
                            return 1000000000000000f;
                        } else return 1000000000000f;
                    } else return 1000000000f;
                } else return 1000000f;
            } else return 1000f;
        }
        return 1f;
    }
	
	public static class MyLocalizedWeek  {
		
		/**
		 * Resolved once when the class loads, so later changes to the JVM default zone do not
		 * affect the no-argument getters.
		 */
		private static final ZoneId TZ = ZoneId.systemDefault();

		private final Locale locale; // hold this just for output in toString

		private final DayOfWeek firstDayOfWeek;
		private final DayOfWeek lastDayOfWeek;

		/**
		 * @param locale The locale whose week definition to use
		 */
		public MyLocalizedWeek(Locale locale) {
			this.locale = locale;

			// The last day of the week is the day right before the locale's first day
			firstDayOfWeek = WeekFields.of(locale).getFirstDayOfWeek();
			// Maps the ISO value 1 to 7 onto the preceding day: MONDAY (1) gives (1+5)%7+1 = 7,
			// which is SUNDAY, and SUNDAY (7) gives 12%7+1 = 6, which is SATURDAY.
			lastDayOfWeek = DayOfWeek.of(((firstDayOfWeek.getValue() + 5) % DayOfWeek.values().length) + 1);
		}
		
		public LocalDate getFirstDay() {
			return LocalDate.now(TZ).with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
		}

		public LocalDate getLastDay() {
			return LocalDate.now(TZ).with(TemporalAdjusters.nextOrSame(lastDayOfWeek));
		}
		
		/**
		 * Moves back to the week's first day but keeps the time of day and zone of the argument,
		 * so callers must set the time themselves if they want midnight.
		 */
		public ZonedDateTime getFirstDay(final ZonedDateTime ld) {
			return ld.with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
		}

		/**
		 * Moves forward to or stays on the locale's last week day, keeping the argument's time of
		 * day.
		 */
		public ZonedDateTime getLastDay(final ZonedDateTime ld) {
			return ld.with(TemporalAdjusters.nextOrSame(lastDayOfWeek));
		}
		
		@Override
		public String toString() {
			return String.format("The %s week starts on %s and ends on %s",
					locale.getDisplayName(), firstDayOfWeek, lastDayOfWeek);
		}
		
	}
	
	public static void main(String[] args) throws IOException {
		// Each line formats with grouping and separators from the default locale; in an English
		// locale the first prints 1,000,000.03.
		System.out.println(formatNoSuffix(1000000.0255425, 2));
		System.out.println(formatNoSuffix(-1000000.0255425, 1));
		System.out.println(formatNoSuffix(Double.POSITIVE_INFINITY, 1));
		System.out.println(formatNoSuffix(Double.NEGATIVE_INFINITY, 1));
    	System.exit(0);
    	
    	Double d3 = 3427.3054629629605;
    	System.out.println(d3);
    	System.out.println(d3.floatValue());
    	System.out.println(format(d3));
    	
    	final MyLocalizedWeek frenchWeek = new MyLocalizedWeek(Locale.FRANCE);
    	
    	ZonedDateTime date = ZonedDateTime.now().minusMonths(2);
    	
    	YearMonth yearMonthObject = YearMonth.from(date);
    	int daysInMonth = yearMonthObject.lengthOfMonth();
    	
    	System.out.println("TETS : " + date.withDayOfMonth(daysInMonth));
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(Date.from(date.toInstant()));
    	
    	System.out.println("TETS2 : " + cal.get(Calendar.WEEK_OF_YEAR));
    	
    	// Steps one week at a time from two months back and prints only weeks whose last instant
    	// has already passed.
    	while (date.isBefore(ZonedDateTime.now())) {
    		ZonedDateTime firstday = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
    		ZonedDateTime lastday = frenchWeek.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));
    		
    		if (lastday.isBefore(ZonedDateTime.now())) {
	    		System.out.println(firstday);
	    		System.out.println(lastday);
    		}
    		date = date.plusWeeks(1);
    	}
    }

	// SUFFIX
	private final static NavigableMap<Double, String> suffixes = new TreeMap<>();
	static {
		// Keys are the lower bound of each suffix range, so floorEntry in format picks the largest
		// bound not above the value.
		suffixes.put(1_000D, "k");
		suffixes.put(1_000_000D, "M");
		suffixes.put(1_000_000_000D, "G");
		suffixes.put(1_000_000_000_000D, "T");
		suffixes.put(1_000_000_000_000_000D, "P");
		suffixes.put(1_000_000_000_000_000_000D, "E");
	}
	
	public static BigDecimal round(final float d, final int decimalPlace) {
	    // Going through Float.toString uses the float's shortest decimal form, so 2.345f becomes
	    // 2.345 and, at scale 2 with half-up, 2.35, rather than the float's exact binary
	    // expansion.
	    BigDecimal bd = new BigDecimal(Float.toString(d));
	    bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
	    return bd;
	}
	
	public static String format(final Double value) {
        final DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(2);
        // Comparing the smallest positive double formats as "1".
        if (value == Double.MIN_VALUE) return format(1D);   // special case
        if (value < 0) return "-" + format(-value); // negative
        if (value < 1000) return f.format(value);
        // Values from 1000 up always find an entry, because 1000 is the lowest key in the map.
        final Map.Entry<Double, String> e = suffixes.floorEntry(value);
        final Double divideBy = e.getKey();
        final String suffix = e.getValue();
        // Example: 3427.3 picks 1000 and "k", giving 34273 / 1000 = 34.273 here, then 3.4273,
        // which prints as "3.43k".
        final Double truncated = value / (divideBy / 10); // the number part of the output times 10
        final boolean hasDecimal = truncated < 100 && truncated / 10 != truncated / 10D;
        return hasDecimal ? f.format(truncated / 10D) + suffix : f.format(truncated / 10D) + suffix;
    }

	public static String format(final Double value, final int maxDigit) {
        final DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(maxDigit);
        if (value == Double.MIN_VALUE) return format(1D);   // special case
        // Negatives recurse on the absolute value with the same digit limit and prefix a minus
        // sign.
        if (value < 0) return "-" + format(-value, maxDigit); // negative
        if (value < 1000) return f.format(value);
        final Map.Entry<Double, String> e = suffixes.floorEntry(value);
        final Double divideBy = e.getKey();
        final String suffix = e.getValue();
        final Double truncated = value / (divideBy / 10); // the number part of the output times 10
        final boolean hasDecimal = truncated < 100 && truncated / 10 != truncated / 10D;
        return hasDecimal ? f.format(truncated / 10D) + suffix : f.format(truncated / 10D) + suffix;
    }
	
	// Formats with at most maxDigit fraction digits and no unit suffix
	public static String formatNoSuffix(final Double value, final int maxDigit) {
        final DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(maxDigit);
        return f.format(value);
    }
	
    /**
     * Returns radians in [0, 2π), not degrees; equal points give 0/0 and so a NaN result.
     */
    public static double calculateAngle(final Point source, final Point target) {
    	// Calculate angle (using the math convention - zero degrees points east, positive degrees go counter-clockwise):
      	double dx = target.x - source.x;
	    double dy = target.y - source.y;
	
	    // Get the lengths of the three sides of a triangle.
	    // Two sides run parallel to the X and Y axes.
	    // The third side is the hypotenuse.
	    double length = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
	    final double distance = length;
	
	    // asin of |dy| over the hypotenuse gives the reference angle in [0, π/2]; the sign checks
	    // below place it in a quadrant. Example: from (0,0) to (-1,-1), π/4 becomes -π/4, then π +
	    // π/4 = 5π/4.
	    double theta  = Math.asin(Math.abs(dy)/distance);
	
	    // Check the direction in which the target is, relative to the source
	    // (what quadrant is it in?)
	    if( dy < 0 ) theta = -theta; // This gives us y-axis-is-inverted...
	
	    if( dx < 0 )
	        theta = Math.PI - theta;
	    
	    // Normalises negatives such as -π/4 (dx ≥ 0, dy < 0) to 7π/4.
	    theta %= 2 * Math.PI;
	    if( theta < 0 )
	        theta += 2 * Math.PI;
	
	    return theta;
    }

}
