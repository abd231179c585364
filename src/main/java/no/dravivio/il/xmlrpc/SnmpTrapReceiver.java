/*
 * Receives SNMP traps and keeps only those whose enterprise equals the configured
 * KEY_EQ_ENTERPRISE constant. Each kept trap becomes an XmlTrapNotification handed to the
 * XmlTrapNotificationMapper. trapsReceived feeds each list element through trapReceived, which
 * calls mapTrapEvent; that method checks acceptEnterprise before copying the trap's variable
 * bindings. Connection-management changes and shutdown do nothing.
 */
package no.dravivio.il.xmlrpc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.TrapEvent;
import no.dravivio.il.snmp.TrapListener;

public class SnmpTrapReceiver implements TrapListener
{

	private static final Logger log = Logger.getLogger();
	private XmlTrapNotificationMapper mapper = null;

	public SnmpTrapReceiver(XmlTrapNotificationMapper mapper)
	{
		this.mapper = mapper;
	}

	/**
	 * @see no.dravivio.il.snmp.TrapListener#trapReceived(no.dravivio.il.snmp.TrapEvent)
	 */
	public void trapReceived(TrapEvent trap)
	{
		if (log.isDebugEnabled()) log.debug("Trap entered SnmpTrapReceiver for Xml Resource...:" + trap);
		mapTrapEvent(trap);
	}

	/**
	 * @see no.dravivio.il.snmp.TrapListener#trapsReceived(java.util.List)
	 */
	public void trapsReceived(List list)
	{
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			Object next = iter.next();
			// Elements that are not TrapEvent objects are skipped silently.
			if (next instanceof TrapEvent)
			{
				trapReceived((TrapEvent) next);
			}
		}
	}

	/**
	 * @see no.dravivio.il.snmp.TrapListener#connectionMgtChange(no.dravivio.il.snmp.ConnectionMgtEvent)
	 */
	public void connectionMgtChange(ConnectionMgtEvent cme)
	{	
	}

	public void shutdown()
	{	
	}
	
	private void mapTrapEvent(TrapEvent trap)
	{
		Map<String,Object> data = new HashMap<String,Object>();
		String enterprise = trap.getTrap().getEnterprise();
		if (acceptEnterprise(enterprise))
		{
			
			int specTrapType = trap.getTrap().getSpecificTrapType();
			String[] trKeys = trap.getTrap().getVariableOids();
			Object[] trValues = trap.getTrap().getVariableValues();
			// Builds a map from variable oid to value by position in the two parallel arrays, so
			// the values array must be at least as long as the keys. A repeated oid keeps its
			// later value.
			for (int i = 0; i < trKeys.length; i++)
				data.put( trKeys[i], trValues[i]);
			if (log.isDebugEnabled())
			{
				StringBuffer bf = new StringBuffer("TRAP INFO:\n");
				for (int i = 0; i < trKeys.length; i++)
				{
					bf.append(trKeys[i]).append(":").append(trValues[i]);
				}
				log.debug(bf.toString());
			}

			XmlTrapNotification xtn = new XmlTrapNotification(specTrapType, data);
			mapper.mapXmlTrapNotification(xtn);
		}
	}
	
	private boolean acceptEnterprise(String ent)
	{
		String enterprise = mapper.dataHolder.getConstant("KEY_EQ_ENTERPRISE");
		// Without the configuration constant every trap is rejected, and an error is logged for
		// each one.
		if (enterprise == null)
		{
			log.error("Unable to find any enterprise configuration");
			return false;
		}
		
		if (enterprise.equals(ent))
			return true;
		
		if (log.isDebugEnabled()) 
			log.debug("Did not accept the enterprise : '" + ent + "', exptected '" + enterprise + "'");
		return false;
	}

}
