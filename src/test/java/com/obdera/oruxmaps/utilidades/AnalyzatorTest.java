package com.obdera.oruxmaps.utilidades;

import static org.junit.Assert.assertEquals;

import com.obdera.oruxmaps.mapas.PuntoTrack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The analysis of a timed route: speeds come out in metres per second. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzatorTest {

	@Test
	public void climbAndDescentSpeedsAreMetresPerSecond() {
		// 10 m up in 10 s, then 20 m down in 10 s
		double[] r = Analyzator.analizaRoute(Arrays.asList(new PuntoTrack(-3.70, 40.40, 600.0, 1_600_000_000_000L),
				new PuntoTrack(-3.70, 40.401, 610.0, 1_600_000_010_000L), new PuntoTrack(-3.70, 40.402, 590.0, 1_600_000_020_000L)));
		assertEquals(r[0] / 20, r[1], 1e-9);
		assertEquals(1.0, r[8], 1e-9);
		assertEquals(-2.0, r[9], 1e-9);
	}
}
