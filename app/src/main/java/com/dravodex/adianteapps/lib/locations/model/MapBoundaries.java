/*
 * Holds a latitude/longitude box as four degree bounds fixed at construction, and derives its
 * centre point from them.
 */
package com.dravodex.adianteapps.lib.locations.model;

/**
 * A latitude/longitude box (degrees). Boxes crossing the 180th meridian are not handled.
 */
public class MapBoundaries {

	private final double minLat;
	private final double maxLat;
	private final double minLng;
	private final double maxLng;

	public MapBoundaries(double minLat, double maxLat, double minLng, double maxLng) {
		this.minLat = minLat;
		this.maxLat = maxLat;
		this.minLng = minLng;
		this.maxLng = maxLng;
	}

	public double getMinLat() {
		return minLat;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public double getMinLng() {
		return minLng;
	}

	public double getMaxLng() {
		return maxLng;
	}

	/**
	 * The midpoint of the two bounds, e.g. minLat 40.0 and maxLat 42.0 give 41.0; swapping the
	 * bounds gives the same result.
	 */
	public double getCenterLat() {
		return (minLat + maxLat) / 2;
	}

	public double getCenterLng() {
		return (minLng + maxLng) / 2;
	}
}
