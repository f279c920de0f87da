/*
 * Checks Util's Swedish display texts under Robolectric: dates, durations with singular and plural
 * units, and season and episode labels built with the application context.
 */
package se.evtetra.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.app.PlayApplication;

/** The texts that the lists show, built from the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void datesAreTodayYesterdayOrWeekdayWithMonth() {
		Calendar calendar = Calendar.getInstance();
		// Fixing the time at 00:05 keeps the expected texts the same whatever hour the test runs.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 5);
		assertEquals("Idag 00:05", Util.formatDate(calendar.getTimeInMillis()));
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals("Igår 00:05", Util.formatDate(calendar.getTimeInMillis()));
		// An older date, here a Tuesday, shows weekday, day, short month and year, and leaves out
		// its 20:00 time.
		calendar.set(2024, Calendar.MARCH, 5, 20, 0);
		assertEquals("tisdag 5 mar 2024", Util.formatDate(calendar.getTimeInMillis()));
	}

	@Test
	public void durationsAndEpisodeNumbersTakeTheirWords() {
		// Leftover seconds are dropped, and so is a zero minute part, so 120 minutes is just 2
		// timmar.
		assertEquals("1 timme, 30 minuter", Util.formatDuration(90 * 60 * 1000));
		assertEquals("2 timmar", Util.formatDuration(120 * 60 * 1000));
		assertEquals("1 minut", Util.formatDuration(60 * 1000 + 999));
		assertEquals("0 minuter", Util.formatDuration(0));
		assertEquals("0 minuter", Util.formatDuration(30 * 1000));
		Context context = PlayApplication.getInstance();
		assertEquals("Säsong 2, avsnitt 7", Util.formatSeasonEpisodeText(context, 2, 7));
		// Episode 0 leaves out the episode part.
		assertEquals("Säsong 2", Util.formatSeasonEpisodeText(context, 2, 0));
	}
}
