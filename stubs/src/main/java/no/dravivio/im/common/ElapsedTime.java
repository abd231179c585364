// Stand-in for the host's elapsed time value: a count of units, kept as a duration in milliseconds.
package no.dravivio.im.common;

public class ElapsedTime {

	private final long millis;

	/**
	 * @param value the count of units
	 * @param unitMillis milliseconds per unit: 1000 for seconds, 100 for deciseconds, ...
	 */
	public ElapsedTime(Long value, long unitMillis) {
		this.millis = value.longValue() * unitMillis;
	}

	public String toString() {
		return millis + " ms";
	}
}
