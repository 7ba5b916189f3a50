/*
 * Lists the provider states that MyGps records from start and from its location listener
 * callbacks.
 */
package com.teldenor.app.moment.gps;

public enum GpsState {
	/**
	 * Invalid
	 */
	STATE_INVALID,
	/**
	 * Close gps
	 */
	STATE_DISABLED,
	/**
	 * Open gps
	 */
	STATE_ENABLED,
	/**
	 * Temporary not visible
	 */
	STATE_TEMP_UNAVAILABLE,
	/**
	 * Can't see
	 */
	STATE_OUT_OF_SERVICE,
	/**
	 * Available
	 */
	STATE_AVAILABLE
}
