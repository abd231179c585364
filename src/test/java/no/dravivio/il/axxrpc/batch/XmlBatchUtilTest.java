package no.dravivio.il.axxrpc.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class XmlBatchUtilTest {

	@Test
	public void splitKeepsTheOpsInOrderAndJoinGivesThemBack() {
		XmlBatch batch = new XmlBatch();
		for (int i = 0; i < 7; i++) {
			batch.getAttributes("86", "86:" + i, null, null);
		}
		XmlBatch[] chunks = XmlBatchUtil.splitBatch(batch, 3);
		assertEquals(3, chunks.length);
		assertEquals(1, chunks[2].size());
		assertSame(batch.getBatchList().get(4), chunks[1].getBatchList().get(1));
		assertEquals(0, XmlBatchUtil.splitBatch(new XmlBatch(), 3).length);

		Exception error = new Exception("lost");
		chunks[1].setError(error);
		XmlBatch joined = XmlBatchUtil.join(XmlBatchUtil.join(chunks[0], chunks[1]), chunks[2]);
		assertEquals(batch.getBatchList(), joined.getBatchList());
		assertSame(error, joined.getError());
	}
}
