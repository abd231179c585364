package no.dravivio.il.snmp;

/**
 * A change of the management connection to an NE, as told to trap listeners.
 */
public class ConnectionMgtEvent {
}
