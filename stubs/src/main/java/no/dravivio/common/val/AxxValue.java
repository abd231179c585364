// Stand-in for the host's wrapped attribute value: the plain Java value it carries.
package no.dravivio.common.val;

public interface AxxValue {

	/** The plain value, as it is sent on towards the NE. */
	Object getValue();
}
