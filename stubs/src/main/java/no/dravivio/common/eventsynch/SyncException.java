// Stand-in for the host's failure to read events from a sync source.
package no.dravivio.common.eventsynch;

public class SyncException extends Exception {

	public SyncException() {
	}

	public SyncException(Throwable cause) {
		super(cause);
	}
}
