/*
 * A projection for plain longitude/latitude in degrees with scale 1, and it supports inverse
 * conversion.
 */
package unnamed;

import org.locationtech.proj4j.units.Units;

public class LongLatCoordinate  extends Projection {

	@Override
	public Boolean isInverseSupported(){
		return true;
	}

	
	@Override
	public void initialize() {
		datumType  = Units.DEGREES;
		scale=1;
	}


	@Override
	public String toString() {
		return "LongLat";
	}



}
