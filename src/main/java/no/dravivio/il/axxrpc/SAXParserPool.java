package no.dravivio.il.axxrpc;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Keeps SAX parsers for reuse; a parser is used by one thread at a time.
 */
public class SAXParserPool {

	private static final SAXParserFactory factory = SAXParserFactory.newInstance();
	private static final Deque<SAXParser> pool = new ArrayDeque<SAXParser>();

	public static SAXParser getParser() throws Exception {
		synchronized (pool) {
			if (!pool.isEmpty()) {
				return pool.pop();
			}
		}
		// Locked because SAXParserFactory is not thread-safe; a new parser is made only when the
		// pool is empty.
		synchronized (factory) {
			return factory.newSAXParser();
		}
	}

	public static void releaseParser(SAXParser parser) {
		// Reset before it goes back, so the next user sees nothing of this parse.
		parser.reset();
		synchronized (pool) {
			pool.push(parser);
		}
	}
}
