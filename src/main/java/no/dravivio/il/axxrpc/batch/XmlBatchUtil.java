package no.dravivio.il.axxrpc.batch;

/**
 * Splits a batch into chunks the NE takes in one request, and joins chunk results again.
 */
public class XmlBatchUtil {

	/**
	 * Chunks of at most limit operations, in order. They hold the batch's own operation objects, so
	 * results filled into a chunk are seen through the batch too. An empty batch gives no chunk.
	 */
	public static XmlBatch[] splitBatch(XmlBatch batch, int limit) {
		int size = batch.size();
		// Rounds up: 7 ops with limit 3 give 3 chunks of 3, 3 and 1. limit must be positive; 0
		// divides by zero.
		XmlBatch[] chunks = new XmlBatch[(size + limit - 1) / limit];
		for (int i = 0; i < chunks.length; i++) {
			chunks[i] = new XmlBatch();
			// The end index is clamped to size so the last, shorter chunk stays in range.
			chunks[i].getBatchList().addAll(batch.getBatchList().subList(i * limit, Math.min(size, (i + 1) * limit)));
		}
		return chunks;
	}

	/**
	 * A new batch with the operations of first, then those of second. It carries the batch error of
	 * first, or else that of second.
	 */
	public static XmlBatch join(XmlBatch first, XmlBatch second) {
		XmlBatch joined = new XmlBatch();
		joined.getBatchList().addAll(first.getBatchList());
		joined.getBatchList().addAll(second.getBatchList());
		// When both have an error, the error of first wins.
		joined.setError(first.hasError() ? first.getError() : second.getError());
		return joined;
	}
}
