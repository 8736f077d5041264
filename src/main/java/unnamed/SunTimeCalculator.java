package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 * Calculates rise/set times of the sun,
 * given the latitude and longitude of the observer, as well as the date and time offset.
 */

public class SunTimeCalculator {
	public final double latitude;      // positive for north latitude, in degrees
	public double longitude;     // positive for east longitude, in degress
	public final Date date;
	public double timeOffset;     // local time offset to GMT, in hours

	public Date riseTime;
	public Date setTime;
	public final TimeZone gmt = TimeZone.getTimeZone("GMT");

	public boolean riseFound = false;
	public boolean setFound = false;
	public boolean alwaysDay = false;
	public boolean alwaysNight = false;
	public boolean gregorian = false; // whether calendar is Gregorian or Julian

	public double eclLonStart  = 0;   // right ascension of the sun at the start of the day
	public double eclLonEnd    = 0;   // right ascension of the sun at the end of the day
	public double declStart    = 0;   // start declination of the sun
	public double declEnd      = 0;   // end declination of the sun

	public SunTimeCalculator(
		double latitude,
		double longitude,
		Date date,
		double timeOffset,
		double zenith) {

		this.latitude = latitude;
		this.longitude = longitude;
		this.date = date;
		this.timeOffset = timeOffset;

		computeTimes(zenith);
	}

	public final void computeTimes(double zenith) {
		riseFound = false;
		setFound = false;
		alwaysDay = false;
		alwaysNight = false;

		// A ParseException is swallowed here, so rise or set may be flagged as found while
		// riseTime or setTime stays null.
		try {
			final DateFormat sdfYear  = new SimpleDateFormat("yyyy", Locale.US);
			sdfYear.setLenient(false);
			sdfYear.setTimeZone(gmt);
			final DateFormat sdfMonth = new SimpleDateFormat("M", Locale.US);
			sdfMonth.setLenient(false);
			sdfMonth.setTimeZone(gmt);
			final DateFormat sdfDay   = new SimpleDateFormat("d", Locale.US);
			sdfDay.setLenient(false);
			sdfDay.setTimeZone(gmt); 

			// The date is split into its GMT calendar day, and the rise and set times are later
			// built on that same GMT day.
			int year  = Integer.parseInt(sdfYear.format(date));
			int month = Integer.parseInt(sdfMonth.format(date));
			int day   = Integer.parseInt(sdfDay.format(date));

			// This rescales local copies of the fields. An offset of +2 h becomes -0.0833 days, and 90
			// degrees of longitude becomes 0.25 turns.
			double timeOffset = -(this.timeOffset / 24);
			double longitude = this.longitude / 360;    // 0.0 - 1.0

			if (year >= 1583) {
				gregorian = true;
			}

			// Julian day number
			double jd = -Math.floor((Math.floor((month + 9) / 12.0) + year) * 7.0 / 4.0)
					+ Math.floor(275.0 * month / 9.0) + day + 1721027.0 + 367.0 * year;

			// correction for the Gregorian calendar
			if (gregorian) {
				int sign = (month - 9) < 0 ? -1 : 1;
				double monthAdj = sign * Math.floor(Math.abs(month - 9) / 7.0);
				jd = jd - Math.floor((Math.floor(Math.floor(year + monthAdj) / 100.0) + 1.0) * 0.75) + 2.0;
			}

			// The cast applies to jd alone, before the subtraction.
			int day2 = (int) jd-1;

			double timeStart = day2 - 2451545.0 + 0.5;   // in julian days 
			double frac      = (timeStart/36525) + 1;    // julian centuries since J2000, plus one
			// sidereal time 
			double sidTimeSta= (8640184.813*timeStart/36525 + 24110.5 + timeOffset*86636.6 + longitude*86400.0) / 86400.0;
			// Keeping only the fractional part leaves 0 <= sidTimeSta < 1 turn, which is then
			// converted to radians.
			sidTimeSta       =  sidTimeSta - Math.floor(sidTimeSta);
			double sidTimeStart= 2.0 * Math.PI * (sidTimeSta);

			double time      = timeStart + timeOffset;

			// There are two passes, for the start of the day and for one day later. Time advances
			// by a day at the end of each pass.
			for (int i=0; i<=1; i++) { 
				// geometric mean longitude of the sun
				double l0 = 0.779072 + 0.00273790931 * time;
				// Reducing to a fraction of a turn keeps the angle in [0, 2π).
				l0 = 2.0 * Math.PI * (l0 - Math.floor(l0));

				// mean anomaly of the sun  
				double m = 0.993126 + 0.0027377785 * time;
				m = 2.0 * Math.PI * (m - Math.floor(m));

				double b =  0.39785*Math.sin(l0);
				b += (-0.01)*Math.sin(l0 - m);
				b += 0.00333*Math.sin(l0 + m);
				b += (-0.00021)*Math.sin(l0)*frac;

				double r= 1 - 0.03349*Math.cos(m);
				r=r + (-0.00014)*Math.cos(2.0*l0);
				r=r + 0.00008*Math.cos(l0);

				double c3= (-0.00010);
				c3=c3 + (-0.04129)*Math.sin(2.0*l0);
				c3=c3 + 0.03211*Math.sin(m);
				c3=c3 + (-0.00104)*Math.sin(2.0*l0 - m);
				c3=c3 + (-0.00035)*Math.sin(2.0*l0 + m);
				c3=c3 + (-0.00008)*Math.sin(m)*frac;
				c3=c3 / Math.sqrt(r - b*b);

				// right ascension and declination
				double l = l0 + Math.atan(c3/Math.sqrt(1.0 - c3*c3));
				double sd = b / Math.sqrt(r);
				double decl = Math.atan(sd/Math.sqrt(1.0 - sd*sd));

				// storing the values at the beginning of the day
				if (i==0) {
					eclLonStart  = l;
					declStart    = decl;
				}

				// values at the end of the day
				else {
					eclLonEnd  = l;
					declEnd    = decl;
				}             
				time=time+1;
			}

			// Unwrap past 2π so the end value stays above the start and the hourly interpolation
			// increases steadily.
			if (eclLonEnd<eclLonStart) {
				eclLonEnd = eclLonEnd+2*Math.PI;
			}          

			double z= zenith * Math.PI/180;
			double cosTz= Math.cos(z);

			double s1 =  Math.sin(latitude* Math.PI/180.0);
			double c1 =  Math.cos(latitude* Math.PI/180.0);
			double r1 =  eclLonStart;
			double s2 =  declStart;
			double c2 =  eclLonEnd - r1;
			double s3 =  declEnd - s2;
			// 99 is only a placeholder and is read only when the matching found flag is set.
			double nRise=99;
			double minRise=99;
			double nSet=99;
			double minSet=99;
			double aHouRise=0; // altitude at the start of the hour

			// Sun position is interpolated linearly across 24 one-hour steps.
			for (int h=0; h<24; h++ ) {
				double f2= ((double)h+1.0)/24.0;      // fraction of the day at the end of this hour
				double rEnd = eclLonStart + f2 * c2;
				double sEnd = declStart + f2 * s3;
				double angle = sidTimeStart + h * 0.26251616834300473; // sidereal time, result in radian
				double ar3   = angle - r1;
				double ar4   = angle + 0.26251616834300473 - rEnd;
				double arz1  = (ar4+ar3) / 2.0;
				double dz    = (sEnd + s2)/2.0;

				// The altitude at the start is computed only once. Later hours reuse the previous
				// hour's end altitude.
				if (h==0){
					// altitude at the beginning of the day
					aHouRise = Math.sin(s2) * s1 + Math.cos(s2) * c1 * Math.cos(ar3) - cosTz;
				}

				// altitude at the end of this hour
				double aHouRise2 = Math.sin(sEnd) * s1 + Math.cos(sEnd) * c1 * Math.cos(ar4) - cosTz;

				// only an hour where the altitude changes its sign contains a rise or a set
				boolean crossing = !((aHouRise >= 0.0 && aHouRise2 >= 0.0) || (aHouRise < 0.0 && aHouRise2 < 0.0));
				if (crossing) {
					// parabola through the altitudes at the start, middle and end of the hour
					double mid  = (Math.sin(dz) * s1 + Math.cos(dz) * c1 * Math.cos(arz1) - cosTz) * 4.0;
					// These are the coefficients of a·t² + b·t + aHouRise, fitted through t = 0,
					// 0.5 and 1.
					double a    = aHouRise2 * 2.0 - mid + aHouRise * 2.0;
					double b    = mid - 3.0 * aHouRise - aHouRise2;
					double root = b * b - a * 4.0 * aHouRise;

					if (root >= 0.0) {
						double sqrtRoot = Math.sqrt(root);
						boolean rising = false;
						boolean setting = false;
						// An altitude of exactly 0 at an endpoint counts as a crossing but as
						// neither rise nor set.
						if (aHouRise < 0.0 && aHouRise2 > 0.0) {
							// A later crossing of the same kind overwrites an earlier one, so the
							// last rise and set of the day are kept.
							riseFound = true;
							rising = true;
						}
						if (aHouRise > 0.0 && aHouRise2 < 0.0) {
							setFound = true;
							setting = true;
						}
						double a2 = a * 2.0;
						double t = (sqrtRoot - b) / a2;
						// If the first root lies outside this hour, the other root is used.
						if (t > 1.0 || t < 0.0) {
							t = (-sqrtRoot - b) / a2;
						}
						// half a minute is added to round to the nearest minute
						if (rising) {
							double hours = h + t + 0.008333333333333333;
							nRise   = Math.floor(hours);
							minRise = Math.floor((hours - nRise) * 60.0);
						}
						if (setting) {
							double hours = h + t + 0.008333333333333333;
							nSet   = Math.floor(hours);
							minSet = Math.floor((hours - nSet) * 60.0);
						}
					}
				}

				s2 = sEnd;
				r1 = rEnd;
				aHouRise = aHouRise2;
			}

			// With no crossing all day, the sign of the final altitude decides the state.
			if (!riseFound && !setFound) {
				if (aHouRise<0) {
					alwaysNight  = true;
				}
				else {
					alwaysDay    = true;
				}
			}

			java.util.Date nextRiseTime = null;
			java.util.Date nextSetTime  = null;
			final SimpleDateFormat newFormat = new SimpleDateFormat("d M yyyy HH:mm z", Locale.US);
			if(riseFound){
				nextRiseTime=newFormat.parse(day +" "+month+" "+year +" "+(int)nRise+":"+(int)minRise+" GMT");
				this.riseTime=nextRiseTime;
			} 
			if (setFound){
				nextSetTime=newFormat.parse(day +" "+month+" "+year +" "+(int)nSet+":"+(int)minSet+" GMT");
				this.setTime=nextSetTime;
			}
		} catch (ParseException e) {
		}
	}
	/**
	 * Returns null when the sun does not rise on this day.
	 */
	public Date getRiseTime() {
		return (riseFound) ? riseTime : null;
	}

	public Date getSetTime() {
		return (setFound) ? setTime : null;
	}

	public boolean isAlwaysNight() {
		return alwaysNight;
	}

	public boolean isAlwaysDay() {
		return alwaysDay;
	}

	public boolean hasRise() {
		return riseFound;
	}

	public boolean hasSet() {
		return setFound;
	}

}
