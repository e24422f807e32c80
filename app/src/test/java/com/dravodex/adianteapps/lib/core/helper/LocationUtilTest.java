/*
 * Checks the distance strings. Metric shows metres below a kilometre and one decimal above it, the
 * US locale uses feet and miles, large values give "far", and an unknown location gives a dash.
 */
package com.dravodex.adianteapps.lib.core.helper;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {

	/**
	 * The JVM-wide default locale, saved so tearDown can restore it after the test changes it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void metresAndKilometresOrFeetAndMilesInTheUs() {
		// Configuration gets the application context before any formatting call.
		Configuration.setContext(RuntimeEnvironment.getApplication());
		Locale.setDefault(new Locale("es", "ES"));
		assertEquals("-", LocationUtil.getReadableDistance(null, 40.4, -3.7));
		// 999.9 gives 999m, not 1.0km, so metres are truncated rather than rounded.
		assertEquals("999m", LocationUtil.getReadableDistance(999.9f));
		assertEquals("1.2km", LocationUtil.getReadableDistance(1234.5f));
		assertEquals("150km", LocationUtil.getReadableDistance(150000f));
		assertEquals("far", LocationUtil.getReadableDistance(1000000f));

		Locale.setDefault(Locale.US);
		// 100 m is 328.08 ft, shown as 328ft; 4023.36 m is exactly 2.5 mi.
		assertEquals("328ft", LocationUtil.getReadableDistance(100f));
		assertEquals("2.5mi", LocationUtil.getReadableDistance(4023.36f));
		assertEquals("150mi", LocationUtil.getReadableDistance(150 * 1609.344f));
		assertEquals("far", LocationUtil.getReadableDistance(1000 * 1609.344f));
	}
}
