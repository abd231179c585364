package no.dravivio.il.xmlrpc.strategy;

/**
 * The base definition for a factory that creates values for the {@link ValueStrategy}.
 * @param <T> the type of the value being created.
 */
public interface ValueStrategyValueFactory<T> {

    /**
     * Creates an instance that is used as a value.
     * @param parameter the index part of the managed object.
     * @return the instance to be used as a value.
     */
    T createInstance(String parameter);
}
