package no.dravivio.il.snmp;

import java.util.List;

/**
 * Is told of the SNMP traps that an NE sends.
 */
public interface TrapListener {

	/**
	 * TrapReceiver calls this once per trap, on its receiving thread.
	 */
	public void trapReceived(TrapEvent e);

	/**
	 * @param traps TrapEvents
	 */
	public void trapsReceived(List traps);

	public void connectionMgtChange(ConnectionMgtEvent evt);
}
