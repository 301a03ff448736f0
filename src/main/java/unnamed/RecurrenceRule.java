package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The <code>RecurrenceRule</code> encapsulates a recurrence rule.
 */
public final class RecurrenceRule extends ConnectorSettings {
	
	/**
	 * Constructs an empty <code>RecurrenceRule</code>.
	 */
	public RecurrenceRule() {
	}
	
	/**
	 * Constructs an <code>RecurrenceRule</code> out
	 * of the specified ConnectorSettings.
	 *
	 * @param record the raw rule data
	 */
	public RecurrenceRule(ConnectorSettings record) {
		super(record);
	}

	/**
	 * Determines if the specified rule <b>other</b>
	 * matches this rule.
	 *
	 * @param other the rule to compare this instance against
	 * @return <code>true</code> if <b>other</b> matches
	 *   this instance, <code>false</code> otherwise
	 */
	public final boolean sameAs( RecurrenceRule other ) {
		// Starts as a match and is cleared by the first differing field, so a null rule or any
		// single difference gives false.
		boolean matches = true;
		if ( other == null ) {
			matches = false;
		} else if ( !this.getPeriodType().equals( other.getPeriodType() ) ) {
			matches = false;
		} else if ( this.getInt( 1055849, 1 ) != other.getInt(
		    1055849, 1 ) ) {
			// frequency
			matches = false;
		} else if ( this.getShort( 1055845, (short)0 ) != other.getShort(
		    1055845, (short)0 ) ) {
			// weekday mask
			matches = false;
		} else if ( this.getShort( 1055846, (short)0 ) != other.getShort(
		    1055846, (short)0 ) ) {
			// day of month
			matches = false;
		} else if ( this.getShort( 1055847, (short)0 ) != other.getShort(
		    1055847, (short)0 ) ) {
			// month
			matches = false;
		} else if ( this.getShort( 1055848, (short)1 ) != other
		    .getShort( 1055848, (short)1 ) ) {
			// week of month
			matches = false;
		} else if ( this.getInt( 1055851, -1 ) != other.getInt( 1055851, -1 ) ) {
			// maximum number of events
			matches = false;
		} else if ( this.getDate( 1055852 ) == null ? other.getDate( 1055852 ) != null
		    : !this.getDate( 1055852 ).equals( other.getDate( 1055852 ) ) ) {
			// end of the series
			matches = false;
		}
		return matches;
	}

	/**
	 * Gets the period type of this recurrence rule.
	 *
	 * @return an <b>Integer</b> representing the period type
	 */
	private Integer getPeriodType() {
		// A missing period type reads as 0, which getOccurrence treats as daily.
		int periodType = getInt( 1055844, 0 );
		return new Integer( periodType );
	}

	/**
	 * Steps from the end date through the occurrences of this rule and
	 * computes the date of the last occurrence counted.
	 * 
	 * @param startDate the start date of the event series
	 * @param endDate the date to step from
	 * @param resolver the time zone resolver to be used for computation
	 * @param durationDays the number of occurrences to step through
	 * @param dirty set to <code>true</code> when no date could be computed
	 * @param zone receives the time zone of the computed date
	 * @return the computed date, or <b>endDate</b> when <b>dirty</b> is set
	 */
	public final Date getOccurrence( Date startDate, Date endDate, ZoneInfo resolver,
	 int durationDays, boolean[] dirty, TimeZone[] zone )
	{
		if ( endDate == null ) {
			return null;
		}

		// The flag is reset only after the null check, so a null endDate returns null and leaves
		// dirty untouched.
		dirty[0] = false;
		
		// maximum number of events
		if ( this.containsKey( 1055851 )
		 && durationDays > this.getInt( 1055851, 0 ) ) {
			// When a maximum event count is stored and more occurrences are requested than it
			// allows, the end date is returned unchanged and flagged.
			dirty[0] = true;
			return endDate;	
		}

		Calendar cal = Calendar.getInstance( resolver.zoneFor( startDate ) );
		cal.setTime( startDate );
		int startMonth = cal.get( Calendar.MONTH );
		int startYear = cal.get( Calendar.YEAR );
		int startDay = cal.get( Calendar.DAY_OF_WEEK );
		int startDate2 = cal.get( Calendar.DATE );
		
		// The end calendar uses the zone that applies to endDate, which may differ from the zone
		// of startDate.
		Calendar endCal = Calendar.getInstance( resolver.zoneFor( endDate ) );
		// the time of day is taken from the start date
		int hour = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
		int second = cal.get( Calendar.SECOND );
		int ms = cal.get( Calendar.MILLISECOND );				
		endCal.setTime( endDate );
		// The time of day is copied from the start date, so the computed occurrence keeps the
		// series' clock time.
		Validator.setTimeOfDay( endCal, hour, minute, second, ms );
		
		int endYear = endCal.get( Calendar.YEAR );
		int endMonth = endCal.get( Calendar.MONTH );
		int endDate3 = endCal.get( Calendar.DATE );
		hour = endCal.get( Calendar.HOUR_OF_DAY );
		minute = endCal.get( Calendar.MINUTE );
		second = endCal.get( Calendar.SECOND );
		ms = endCal.get( Calendar.MILLISECOND );
		int endDay = endCal.get( Calendar.DAY_OF_WEEK );
		
		// Each slot counts how many times one weekday has occurred in the current month up to the
		// current day, indexed by DAY_OF_WEEK - 1.
		int[] monthWeek = new int[] { 0, 0, 0, 0, 0, 0, 0 };

		for ( int i = endDate3; i > 0; i-- ) {
			// Walks back from the current day to day 1, rotating the weekday index so each earlier
			// day lands on its own weekday. For example, on the 10th only the weekdays of the 8th,
			// 9th and 10th reach 2; the other four stay at 1.
			++monthWeek[( endDay - 1 + 7 + i - ( endDate3 % 7 ) ) % 7];
		}

		Integer periodType = this.getPeriodType();
		int div_frequency = this.getInt( 1055849, 1 );
		// A frequency below 1 is treated as 1, which keeps the modulo tests below from dividing by
		// zero.
		if ( div_frequency < 1 ) {
			div_frequency = 1;
		}
		
		int maxDays;
		switch ( periodType.intValue() ) {
		case 0: // daily
			// maxDays caps how many days the loop may walk. Daily with frequency 2 and 3
			// occurrences gives 2 * 4 = 8 days.
			maxDays = div_frequency * ( durationDays + 1 );
			break;
		case 1: // weekly
			maxDays = div_frequency * 7 * ( durationDays + 1 );
			break;
		case 2: // monthly
			maxDays = div_frequency * 31 * ( durationDays + 1 );
			break;
		case 3: // yearly
			maxDays = div_frequency * 366 * ( durationDays + 1 );
			break;
		default:
			// An unknown period type cannot be stepped, so the end date is returned and flagged.
			dirty[0] = true;
			return endDate;
		}
		
		short shortField = this.getShort( 1055845, (short)0 );
		int intField = endDate3;
		if ( this.containsKey( 1055846 ) ) {
			// -1 marks that a day of month is set; the weekday mask is then ignored for monthly
			// and yearly rules.
			shortField = -1;
			intField = this.getShort( 1055846, (short)0 );
		}
		
		int intField2 = endMonth;
		if ( this.containsKey( 1055847 ) ) {
			// The stored month is 1-based and is shifted to Calendar's 0-based month.
			intField2 = this.getShort( 1055847, (short)0 ) - 1;
		}
		
		short month_week = this.getShort( 1055848, (short)1 );
		int numDays = 0;
		int daysBetween = Validator.daysBetween( startMonth, startDate2, startYear, endMonth, endDate3, endYear );
		
		// Advances one calendar day per pass until the requested occurrences are used up or the
		// day cap is reached.
		while ( durationDays != 0 && numDays < maxDays ) {
			int monthDays = Validator.daysInMonth( endMonth, endYear );
			
			switch ( periodType.intValue() ) {
			case 0:
				if ( div_frequency == 1 ) {
					--durationDays;
				} else {
					// A day matches when its distance from the start is a whole multiple of the
					// frequency.
					int mod = daysBetween % div_frequency;
					if ( mod == 0 ) {
						--durationDays;
					}
				}
				break;
			case 1:
				// Shift binds tighter than &, so this tests the weekday's bit in the mask: bit 0
				// is Sunday.
				int newendDay = 1 << endDay - 1 & shortField;
				if ( newendDay != 0 ) {
					if ( div_frequency == 1 ) {
						--durationDays;
					} else {
						int alignedDays = daysBetween;
						// Moves the day distance to the start weekday, so the test checks whether
						// this day falls in a week that is a multiple of the frequency.
						int diff = startDay - endDay;
						alignedDays += diff;
						long mod = alignedDays % ( div_frequency * 7 );
						if ( mod == 0 ) {
							--durationDays;
						}
					}
				}
				break;
			case 2:
				if ( shortField == -1 ) {
					// On the last day of a short month, a day of month beyond its length still
					// matches. A rule for the 31st fires on the 30th in a 30-day month.
					if ( endDate3 == intField || ( endDate3 == monthDays && intField > endDate3 ) ) {
						int months = Validator.daysBetweenMonths( startMonth, startYear, endMonth, endYear );
						if ( months % div_frequency == 0 ) {
							--durationDays;
						}
					}
				} else {
					int newendDay2 = 1 << endDay - 1 & shortField;
					if ( newendDay2 != 0 ) {
						int i = Validator.daysBetweenMonths( startMonth, startYear, endMonth, endYear );
						if ( month_week > 0 ) {
							// A positive week of month needs this weekday to have occurred exactly
							// that many times in the month so far.
							if ( monthWeek[endDay - 1] == month_week && i % div_frequency == 0 ) {
								--durationDays;
							}
						} else if ( monthDays - endDate3 < 7 && i % div_frequency == 0 ) {
							--durationDays;
						}
					}
				}
				break;
			case 3:
				if ( ( endYear - startYear ) % div_frequency != 0 ) {
					break;
				}
				if ( shortField == -1 ) {
					int clampedDay = intField;
					// Same clamping as the monthly case: a day past the month's end matches the
					// month's last day.
					if ( endDate3 == monthDays && clampedDay > monthDays ) {
						clampedDay = monthDays;
					}
					if ( endDate3 == clampedDay && endMonth == intField2 ) {
						--durationDays;
					}
				} else {
					int newendDay3 = 1 << endDay - 1 & shortField;
					if ( newendDay3 != 0 ) {
						if ( endMonth == intField2 ) {
							if ( month_week > 0 ) {
								if ( monthWeek[endDay - 1] == month_week ) {
									--durationDays;
								}
							} else if ( monthDays - endDate3 < 7 ) {
								--durationDays;
							}
						}
					}
				}
				break;
			} // switch

			// On the matching day the position is left as is, so the loop's end date is that
			// occurrence.
			if (durationDays == 0) {
				// Do nothing.
			} else {
				// Prepare for next iteration
				++numDays;
				++daysBetween;
				++endDay;
				if ( endDay > 7 ) {
					endDay = 1;
				}
				++endDate3;
				if ( endDate3 > monthDays ) {
					endDate3 = 1;
					// The weekday counts restart with each new month; the increment below records
					// day 1.
					monthWeek = new int[] { 0, 0, 0, 0, 0, 0, 0 };
					++endMonth;
					if ( endMonth > 11 ) {
						endMonth = 0;
						++endYear;
					}
				}				
				monthWeek[endDay - 1]++;
			} 
		} // while		

		// The day cap ran out before all occurrences were counted.
		if (durationDays > 0) {
			dirty[0] = true;
			return endDate;
		} else {
			// Standard or daylight zone is chosen from the local time of the result, and the
			// chosen zone is passed back through the zone array.
			if( resolver.isDaylightTime( endYear, endMonth, endDate3, hour, minute ) ) {
				zone[0] = resolver.getDaylightZone();
			} else {
				zone[0] = resolver.getStandardZone();
			}
			return Validator.buildDate( endYear, endMonth, endDate3, hour, minute, second, ms, zone[0] );
		}
	}

}
