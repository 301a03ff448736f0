/*
 * Builds the short display strings the screens show, from date labels to the exit and about texts.
 * The date methods get their pieces from the shared DateFormatter instance and join them with
 * ErrorBuilder.format placeholders. formatRelativeDate picks one of three forms by comparing the
 * date against today's midnight and a boundary six days earlier, both built by zeroing the time
 * fields listed in zeroedFields.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <code>DateText</code> formats dates and texts for display.
 */
public final class DateText {

	/**
	 * Indexed by Calendar.MONTH values, so index 0 is January and 11 is December.
	 */
	private static final String[] upperMonthNames = new String[] { "JAN", "FEB", "MAR",
			"APR", "MAJ", "JUN", "JUL", "AUG", "SEP", "OKT", "NOV", "DEC" };

	public static String formatDayAndTime( Date date ) {
		DateFormatter formatter = DateFormatter.getInstance();
		return ErrorBuilder.format( "{0}, {1}", new String[] { formatter.formatWeekday( date ),
				formatter.formatDate( date ) } );
	}

	public static String formatWithZone( Date date, TimeZone zone, boolean noFlash ) {
		String formattedDate = DateFormatter.getInstance().formatDateTime( date, false );
		// When noFlash is true the zone is left out and the plain date-time is returned.
		if ( !noFlash ) {
			formattedDate = ErrorBuilder
					.format( "{0} {1}", new String[] { formattedDate, zone.getID() } );
		}
		return formattedDate;
	}

	public static String formatMonthYear( int month, int year ) {
		// A month outside 0 to 11 passes null as the first format argument.
		String monthName = ( month < 0 || month > 11 ) ? null : upperMonthNames[month];
		String yearStr = DateFormatter.getInstance().formatNumber( year );
		return ErrorBuilder.format( "{0} - {1}", new String[] { monthName, yearStr } );
	}

	public static String formatRelativeDate( Date date ) {
		DateFormatter fmt = DateFormatter.getInstance();
		Calendar calDate = Calendar.getInstance( Validator.getTimeZone() );
		calDate.setTime( date );

		// Anything after today's midnight is shown with its time only as a date-time, without a
		// weekday.
		if ( calDate.after( getMidnightCalendar() ) ) {
			return fmt.formatDateTime( date, false );
		} else {
			// Check if it's less than 6 days older (in which case we'll
			// tell the day of the week)
			int date6DaysAgo = getMidnightCalendar().get( Calendar.DATE ) - 6;
			int month6DaysAgo = getMidnightCalendar().get( Calendar.MONTH );
			int year6DaysAgo = getMidnightCalendar().get( Calendar.YEAR );

			// The day before the 1st is counted into the previous month, e.g. midnight on the 3rd
			// gives 3 - 6 = -3, and a 28-day previous month turns that into day 25.
			if ( date6DaysAgo < 1 ) {
				// Ok, so if we are not in January we are going one month back,
				// otherwise it's December last year.
				if ( month6DaysAgo == 0 ) {
					month6DaysAgo = 11;
					year6DaysAgo--;
				} else {
					month6DaysAgo--;
				}

				date6DaysAgo = Validator.daysInMonth( month6DaysAgo, year6DaysAgo ) + date6DaysAgo;
			}

			Calendar date6days = Calendar.getInstance( Validator.getTimeZone() );
			date6days.set( Calendar.YEAR, year6DaysAgo );
			date6days.set( Calendar.MONTH, month6DaysAgo );
			date6days.set( Calendar.DATE, date6DaysAgo );
			date6days.setTime( new Date( date6days.getTime().getTime()
					+ 4320000L ) );

			// The time of day is cleared so the boundary falls on a midnight.
			for ( int i = 0; i < zeroedFields.length; i++ ) {
				int field = zeroedFields[i];
				date6days.set( field, 0 );
			}

			// Dates inside the last six days get the weekday prefix, and older ones only the date.
			if ( calDate.after( date6days ) ) {
				return fmt.formatWeekday( date ) + " " + fmt.formatDateTime( date, false );
			} else {
				return fmt.formatDate( date );
			}

		}
	}

	private static Calendar getMidnightCalendar() {
		Calendar cal = Calendar.getInstance( Validator.getTimeZone() );
		for ( int i = 0; i < zeroedFields.length; i++ ) {
			int field = zeroedFields[i];
			cal.set( field, 0 );
		}
		return cal;
	}

	/**
	 * The fields getMidnightCalendar and formatRelativeDate reset to 0 to reach the start of a
	 * day.
	 */
	private static final int[] zeroedFields = new int[] { Calendar.HOUR_OF_DAY,
			Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

	public static String getExitPrompt() {
		String tempStringExit = "Spel eller program";
		// Listed manufacturers other than the first get the shorter label, and unknown ones keep
		// the default.
		if ( "Sony Ericsson".equals( Config.manufacturer ) ) {
			tempStringExit = "Spel eller program";
		} else if ( "Nokia".equals( Config.manufacturer ) ) {
			tempStringExit = "Program";
		} else if ( "Motorola".equals( Config.manufacturer ) ) {
			tempStringExit = "Program";
		} else if ( "Samsung".equals( Config.manufacturer ) ) {
			tempStringExit = "Program";
		} else if ( "LG".equals( Config.manufacturer ) ) {
			tempStringExit = "Program";
		}

		String temp = ErrorBuilder.format("Tack f\u00F6r att du anv\u00E4nder E-post Direkt! "
				+ "V\u00E4lj E-post Direkt fr\u00E5n {0} n\u00E4r du vill "
				+ "anv\u00E4nda det n\u00E4sta g\u00E5ng igen.", new String[] { tempStringExit });

		String confirmMsg = temp + "\n\n";
		confirmMsg += "Vill du st\u00E4nga programmet?";
		return confirmMsg;
	}
	
	/**
	 * The text of the about box: product, version and platform.
	 */
	public static String getAboutText() {
		// Placeholders are filled in order, so buildId lands on the second line and
		// platformVersion on the third.
		return ErrorBuilder.format( "E-post Direkt\nVersion {0}\n{1}", new String[] { Config.buildId,
				Config.platformVersion } );
	}
}
