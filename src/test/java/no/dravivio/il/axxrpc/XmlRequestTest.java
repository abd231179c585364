/*
 * Builds requests with the 1.2 and 1.3 protocol objects and decodes answer text fed from memory,
 * with no network involved. decode builds the request with session "7" before decoding, and the
 * tests check the built XML or the result batch: per-op results, errors, warnings and the
 * batch-wide error.
 */
package no.dravivio.il.axxrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.dravivio.il.axxrpc.batch.XmlBatch;
import no.dravivio.il.axxrpc.batch.XmlBatchGetMany;
import no.dravivio.il.axxrpc.protocol_1_2.AxxRpcProtocol_1_2;
import no.dravivio.il.axxrpc.protocol_1_3.AxxRpcProtocol_1_3;
import no.dravivio.il.xmlrpc.XmlRpcOID;

import org.junit.Test;

/**
 * Requests as the protocols build them, and the op parsers reading answers and their errors.
 */
public class XmlRequestTest {

	private XmlBatch decode(AxxRpcProtocol protocol, XmlBatch batch, String answer) {
		// buildRequest must run before decodeResponse; "7" becomes the s attribute of the req
		// element.
		AxxRpcRequest request = protocol.createRequest(batch);
		request.buildRequest("7");
		return request.decodeResponse(new ByteArrayInputStream(answer.getBytes()));
	}

	@Test
	public void requestCarriesTheOpsWithTheirIds() {
		XmlBatch batch = new XmlBatch();
		// Ops are numbered from 1 in batch order; the parent oid 205:10 is written as a moid with
		// integer attribute 1 = 10.
		batch.create("206", Collections.<String, Object>singletonMap("4", 2), new XmlRpcOID("205", "205:10", null, null));
		// Under pattern "i.ba" the oid index splits into ai 1 and ab 2; the filter
		// "*.01005e000002" yields only the ab part, as "*" leaves the first part open.
		batch.getMany("174", "174:1.01005e000001", "*.01005e000002", "i.ba", null);
		AxxRpcRequest request = new AxxRpcProtocol_1_2().createRequest(batch);
		request.buildRequest("7");
		assertEquals("<req s=\"7\"><create id=\"1\"><moid c=\"206\"/><parent><moid c=\"205\"><ai i=\"1\" v=\"10\"/></moid></parent>"
				+ "<avl><ai i=\"4\" v=\"2\"/></avl></create><getm id=\"2\"><moid c=\"174\"><ai i=\"1\" v=\"1\"/><ab i=\"2\" v=\"01005e000001\"/></moid>"
				+ "<filter c=\"174\"><ab i=\"2\" v=\"01005e000002\"/></filter></getm></req>", request.getRequest());
	}

	@Test
	public void answersFillTheOpsAndErrorsMarkThem() {
		XmlBatch batch = new XmlBatch();
		batch.getAttributes("86", "86:1", null, null);
		batch.delete("86", "86:9", null, null);
		XmlBatchGetMany getMany = batch.getMany("177", null, null, null, null);
		batch.login("admin", "x");
		// Op ids 1 to 4 fill results 0 to 3 of the returned batch.
		XmlBatch result = decode(new AxxRpcProtocol_1_2(), batch, "<res s=\"8\">"
				+ "<op id=\"1\"><moid c=\"86\"><ai i=\"1\" v=\"1\"/></moid><avl><ai i=\"14\" v=\"2\"/><ab i=\"3\" v=\"0a\"/></avl></op>"
				+ "<op id=\"2\"><err e=\"20010\" i=\"0\" m=\"No such instance\"/></op>"
				+ "<op id=\"3\"><moid c=\"177\"><ai i=\"1\" v=\"1\"/></moid><moid c=\"177\"><ai i=\"1\" v=\"2\"/></moid><ai i=\"0\" v=\"1\"/></op>"
				+ "<op id=\"4\"><role v=\"2\"/><warn e=\"20400\" i=\"0\" m=\"Password expires soon\"/></op></res>");
		Map get = (Map) result.getResult(0);
		assertEquals(new XmlRpcOID("86", "86:1", null, null), get.get("0"));
		// An ai value becomes the Integer 2, while an ab value stays the string "0a".
		assertEquals(2, get.get("14"));
		assertEquals("0a", get.get("3"));
		assertFalse(result.hasError(0));
		assertTrue(result.hasError(1));
		// A failed op's result is a map holding its AxxRpcException under "ERROR".
		assertEquals(20010, ((AxxRpcException) ((Map) result.getResult(1)).get("ERROR")).getMsgId());
		assertEquals("[177:1, 177:2]", ((List) result.getResult(2)).toString());
		// The trailing ai 0 of the getm op is not a result row; it sets the op's has-more flag to
		// "1".
		assertEquals("1", getMany.getHasMoreFlag());
		assertEquals("2", ((Map) result.getResult(3)).get("ROLE"));
		// A warning marks op 3, but the batch as a whole has no error.
		assertTrue(result.hasWarning(3));
		assertFalse(result.hasError());
	}

	@Test
	public void errorsOutsideOpsAndBrokenAnswersMarkTheBatch() {
		XmlBatch batch = new XmlBatch();
		batch.getAttributes("86", "86:1", null, null);
		// An err outside any op becomes the error of the whole batch.
		assertEquals(20305, ((AxxRpcException) decode(new AxxRpcProtocol_1_3(), batch,
				"<res s=\"0\"><err e=\"20305\" i=\"0\" m=\"Invalid session\"/></res>").getError()).getMsgId());
		batch = new XmlBatch();
		batch.getAttributes("86", "86:1", null, null);
		// A truncated answer marks the batch as failed instead of throwing.
		assertTrue(decode(new AxxRpcProtocol_1_3(), batch, "<res s=\"0\"><op id=\"1\">").hasError());
		// the same request read again after a broken answer
		AxxRpcRequest request = new AxxRpcProtocol_1_3().createRequest(batch);
		request.buildRequest("7");
		request.decodeResponse(new ByteArrayInputStream("<res s=\"0\"><op id=\"1\">".getBytes()));
		request.decodeResponse(new ByteArrayInputStream("<res s=\"8\"></res>".getBytes()));
		assertEquals("8", request.getReceivedSessionId());
	}

	@Test
	public void getMany2ErrorIsTheResultButNotTheIgnoredOne() {
		XmlBatch batch = new XmlBatch();
		batch.getMany2("177", null, null, null, null, null);
		batch.getMany2("177", null, null, null, null, null);
		XmlBatch result = decode(new AxxRpcProtocol_1_3(), batch, "<res s=\"8\">"
				+ "<op id=\"1\"><err e=\"10001\" i=\"0\" m=\"No instances\"/></op><op id=\"2\"><err e=\"10000\" i=\"0\" m=\"x\"/></op></res>");
		assertTrue(result.hasError(0));
		// The 10001 error of the first getMany2 becomes its result and marks it failed, while the
		// 10000 of the second is ignored.
		assertEquals(10001, ((AxxRpcException) result.getResult(0)).getMsgId());
		assertFalse(result.hasError(1));
	}
}
