package no.dravivio.il.xmlrpc.strategy;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import no.dravivio.common.Logger;

import org.apache.commons.lang.time.DateUtils;

/**
 * This factory creates a ValueStrategy date. The value is based on a parameter that is either 'CURRENT', 'ZERO' or using the following date format: "yyyy MM dd HH:mm:ss"
 */
public class ValueStrategyDateValueFactory implements ValueStrategyValueFactory<Date> {

    private static final Logger log = Logger.getLogger(ValueStrategyDateValueFactory.class);

    /**
     * The simple date format; not thread-safe, so each parse uses its own copy.
     */
    private static final DateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");

    private static final String CURRENT = "CURRENT";
    private static final String ZERO = "ZERO";

    /**
     * {@inheritDoc}
     */
    public Date createInstance(String parameter) {
        Date date = null;
        if (CURRENT.equals(parameter)) {
            date = new Date();
        } else if (ZERO.equals(parameter)) {
            // "ZERO" is the epoch, 1970-01-01T00:00:00 UTC.
            date = new Date(0L);
        } else {
            try {
                date = ((DateFormat) sdf.clone()).parse(parameter);
            } catch (ParseException e) {
                log.warn("Unable to create date from '" + parameter + "'");
                // Unparseable input falls back to the current time truncated to the hour, not to
                // null.
                date = DateUtils.truncate(new Date(), Calendar.HOUR);
            }
        }
        return date;
    }

}
