// Stand-in for the host's query condition type, called members only.
package no.dravivio.common.expr;

public interface IWhere {

	String getStatement();
}
