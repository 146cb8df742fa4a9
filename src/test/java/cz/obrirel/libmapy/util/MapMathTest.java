package cz.obrirel.libmapy.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapMathTest {

	/**
	 * Old Town Square, Prague. Its UTM zone 33 position, from an independent transverse Mercator
	 * computation, is E 458601.71 m, N 5548519.79 m: PP 133075254, 135952633 (32 per metre).
	 */
	@Test
	public void wgsPlanarPixelAndLocalMapSpaceAgree() {
		int[] pp = MapMath.wgs2pp(50.0875, 14.4213);
		assertEquals(133075254, pp[0], 32);
		assertEquals(135952633, pp[1], 32);

		double[] wgs = MapMath.pp2wgs(pp[0], pp[1]);
		assertEquals(50.0875, wgs[0], 1e-6);
		assertEquals(14.4213, wgs[1], 1e-6);

		// local map space counts metres from its own origin
		int lmsX = MapMath.ppxToLocalMapSpaceX(pp[0]);
		int lmsY = MapMath.ppyToLocalMapSpaceY(pp[1]);
		assertEquals(30267, lmsX, 1);
		assertEquals(9409, lmsY, 1);
		assertEquals(pp[0] & ~31, MapMath.localMapSpaceXtoPPX(lmsX));
		assertEquals(pp[1] & ~31, MapMath.localMapSpaceYtoPPY(lmsY));
	}
}
