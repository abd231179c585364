// Stand-in for the host's integer range rule; a row provider may give one for its rows.
package no.dravivio.common.val;

public class AxxIntConstraint {
}
