/*
 * Converts between seconds since the epoch, sent as integers, and GMT-based Date values.
 */
package no.dravivio.il.xmlrpc.vc;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateValueConverter implements ValueConverter {

	public Object convertToJava(Object value)
	{
		long neTime = 0;
		if (value instanceof Integer) {
			neTime = ((Integer) value).longValue();
		}
		else if (value instanceof String) {
			// A non-numeric string leaves the time at 0, which gives the epoch itself.
			try {
				neTime = Long.parseLong((String) value);
			}
			catch (Exception ex) {
				// gobble
			}
		}

		//change to Java Time (it's milliseconds)
		neTime = neTime * 1000;
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		cal.setTimeInMillis(neTime);
		return cal.getTime();
	}

	public Object convertToXmlRpc(Object value)
	{
		long tmnTime = ((Date) value).getTime();
		// Milliseconds become whole seconds by truncation, so 1500 ms is sent as 1.
		tmnTime = (long) (tmnTime * 0.001);
		return new Integer((int) tmnTime);
	}

}
