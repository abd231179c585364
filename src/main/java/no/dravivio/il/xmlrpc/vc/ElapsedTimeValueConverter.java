package no.dravivio.il.xmlrpc.vc;

import no.dravivio.common.Logger;
import no.dravivio.im.common.ElapsedTime;

public class ElapsedTimeValueConverter implements ValueConverter {

    private static Logger log = Logger.getLogger();

    public static final double MICRO_SECONDS = 0.001;
    public static final double MILLI_SECONDS = 1.0;
    public static final double CENTI_SECONDS = 10.0;
    public static final double DECI_SECONDS = 100.0;
    public static final double SECONDS = 1000.0;

    private double type = MILLI_SECONDS;

    /**
     * type is one of the unit constants: the milliseconds of one unit.
     */
    public ElapsedTimeValueConverter(double type) {
        this.type = type;
    }

    /**
     * Takes a long or integer and makes a ElapsedTime of it.
     *
     * @param value the value to convert
     * @return a new elapsedtime
     */
    public Object convertToJava(Object value) {
        long durValue = 0;
        if (value instanceof Integer) {
            durValue = ((Integer) value).longValue();
        }
        else if (value instanceof Long) {
            durValue = (Long) value;
        }
        else {
            // Unsupported types are logged and converted as 0. A null value throws here.
            log.error("Unable to convert. Type was " + value.getClass().getName());
        }
        return new ElapsedTime(new Long((long) (durValue * type)), 1L);
    }

    public Object convertToXmlRpc(Object value) {
        throw new UnsupportedOperationException("This type does not support 'write'.");
    }
}
