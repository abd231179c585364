package no.dravivio.il.xmlrpc.strategy.idx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IndexBuilderTest {

	@Test
	public void templatesRebuildTheIndex() {
		assertEquals("Vlan.206:5.7.3", IndexBuilder.buildIndex("Vlan.206:3.5", IndexBuilder.getMappers("{1}.7.{0}"), null));
		assertEquals("3.5.9", IndexBuilder.buildIndex("Port.3.5.9", IndexBuilder.getMappers("{0-2}"), null));
		assertNull(IndexBuilder.getMappers("{x}"));
	}
}
