// Stand-in for the host's XML parse context: the named values and named stacks the tag handlers of
// one document share. Values and stacks have separate names.
package no.dravivio.common.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlContext {

	private final Map<String, Object> values = new HashMap<String, Object>();

	private final Map<String, List<Object>> stacks = new HashMap<String, List<Object>>();

	public void set(String key, Object v) {
		values.put(key, v);
	}

	public Object get(String key) {
		return values.get(key);
	}

	/** The value of key as a string, or null when it is not set. */
	public String getString(String key) {
		Object v = values.get(key);
		return v == null ? null : v.toString();
	}

	/** Pushes v (which may be null) on the stack key. */
	public void push(String key, Object v) {
		List<Object> stack = stacks.get(key);
		if (stack == null) {
			stack = new ArrayList<Object>();
			stacks.put(key, stack);
		}
		stack.add(v);
	}

	/** Removes and returns the top of the stack key; throws EmptyStackException when it is empty. */
	public Object pop(String key) {
		List<Object> stack = stack(key);
		return stack.remove(stack.size() - 1);
	}

	/** The top of the stack key; throws EmptyStackException when it is empty. */
	public Object peek(String key) {
		List<Object> stack = stack(key);
		return stack.get(stack.size() - 1);
	}

	public boolean isEmpty(String key) {
		List<Object> stack = stacks.get(key);
		return stack == null || stack.isEmpty();
	}

	/** The elements of the stack key, bottom first (a read-only view); empty for an unknown key. */
	public Collection<Object> getCollection(String key) {
		List<Object> stack = stacks.get(key);
		return stack == null ? Collections.emptyList() : Collections.unmodifiableList(stack);
	}

	private List<Object> stack(String key) {
		if (isEmpty(key)) {
			throw new EmptyStackException();
		}
		return stacks.get(key);
	}
}
