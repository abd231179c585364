/*
 * Builds a parser for a "notifcfg" document whose root accepts five child tags: constant,
 * notification, source, aggregation and layerrate. Each child is handled entirely at its start
 * tag, where its attribute values go straight to one add method of the container being loaded.
 * Nothing is kept in the XmlContext between tags. An absent attribute reaches the add method as
 * null, since SAX getValue returns null for it.
 */
package no.dravivio.il.xmlrpc.xml;

import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;
import no.dravivio.il.xmlrpc.XmlRpcNotificationData;

import org.xml.sax.Attributes;

/**
 * Loads a "notifcfg" file of an NE type into its XmlRpcNotificationData:
 *
 * <pre>
 * &lt;notifcfg&gt;
 *   &lt;constant key="KEY_SNMP_SEVERITY" value="1.3.6.1.4.1.4711.2.7.0"/&gt;
 *   &lt;notification id="1" text="Link down" tmnId="2.1.1" type="communications" clearable="true"/&gt;
 *   &lt;source key="86" class="no.dravivio.im.axxsw.LanPort" oid="86:" rule="I_TYPE"/&gt;
 *   &lt;aggregation key="no.dravivio.im.axxsw.LanPort" class="..." oid="..." rule="SP_TYPE"/&gt;
 *   &lt;layerrate class="no.dravivio.im.axxsw.LanPort" value="LR_Not_Applicable"/&gt;
 * &lt;/notifcfg&gt;
 * </pre>
 */
public class NotificationConfigLoader extends XmlConfigLoader {

	public NotificationConfigLoader() {
		XmlTagMapper rootMap = new XmlTagMapper();
		rootMap.addHandler(new XmlTagHandler("constant") {
			@Override
			public void startElement(Attributes atts, XmlContext ctx) {
				data().addConstant(atts.getValue("key"), atts.getValue("value"));
			}
		});
		rootMap.addHandler(new XmlTagHandler("notification") {
			@Override
			public void startElement(Attributes atts, XmlContext ctx) {
				// The values are passed by position as raw strings; clearable is not converted to
				// a boolean here.
				data().addNotificationData(atts.getValue("id"), atts.getValue("text"), atts.getValue("tmnId"),
						atts.getValue("type"), atts.getValue("clearable"));
			}
		});
		rootMap.addHandler(new XmlTagHandler("source") {
			@Override
			public void startElement(Attributes atts, XmlContext ctx) {
				// Source and aggregation tags share the key, class, oid, rule argument shape but
				// feed different add methods.
				data().addXmlRpcMappingInfo(atts.getValue("key"), atts.getValue("class"), atts.getValue("oid"),
						atts.getValue("rule"));
			}
		});
		rootMap.addHandler(new XmlTagHandler("aggregation") {
			@Override
			public void startElement(Attributes atts, XmlContext ctx) {
				data().addAggregationInfo(atts.getValue("key"), atts.getValue("class"), atts.getValue("oid"),
						atts.getValue("rule"));
			}
		});
		rootMap.addHandler(new XmlTagHandler("layerrate") {
			@Override
			public void startElement(Attributes atts, XmlContext ctx) {
				data().addLayerrateInfo(atts.getValue("class"), atts.getValue("value"));
			}
		});
		// Only the root handler is registered with the parser; the child tags are matched only
		// through rootMap.
		initParser(new XmlTagHandler("notifcfg", rootMap));
	}

	/**
	 * The cast requires the container of the current load to be an XmlRpcNotificationData; any
	 * other container fails with ClassCastException at the first child tag.
	 */
	private XmlRpcNotificationData data() {
		return (XmlRpcNotificationData) getCurrentContainer();
	}
}
