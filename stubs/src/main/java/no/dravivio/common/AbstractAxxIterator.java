// Stand-in for the host's base of block iterators.
package no.dravivio.common;

public abstract class AbstractAxxIterator implements AxxIterator {
}
