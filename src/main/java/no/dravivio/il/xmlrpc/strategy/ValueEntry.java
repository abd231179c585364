package no.dravivio.il.xmlrpc.strategy;

import java.lang.reflect.Constructor;

/**
 * This class implements the ValueEntry of the ValueStrategy
 */
public class ValueEntry
	extends XmlRpcMappingEntry {

	private String argument = null;
	private String className = null;
	private Constructor constructor = null;
	private ValueStrategyValueFactory<? extends Object> valueFactory = null;

	/**
	 * Constructor
	 */
	public ValueEntry(
		String attribute,
		String argument,
		String className,
		Constructor constructor,
		ValueStrategyValueFactory<? extends Object> valueFactory,
		XmlRpcMappingStrategy strategy) {
		// The entry stores whichever of constructor and valueFactory applies;
		// ValueStrategy.createEntry leaves at least one of them non-null.
		super(attribute, strategy);
		this.argument = argument;
		this.className = className;
		this.constructor = constructor;
		this.valueFactory = valueFactory;
	}

	/**
	 * returns the argument (the oid format) of the destination mapping.
	 */
	public String getArgument() {
		return (argument);
	}

	/**
	 * returns the className of the destination classicom class.
	 */
	public String getClassName() {
		return (className);
	}

	/**
	 * returns a constructor of a supported class.
	 */
	public Constructor getConstructor() {
		return (constructor);
	}

	/**
	 * Returns the value factory.
	 * @return the value factory.
	 */
	public ValueStrategyValueFactory<? extends Object> getValueFactory() {
		return valueFactory;
	}

}
