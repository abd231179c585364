package no.dravivio.il.xmlrpc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.mgt.MBeanInfo;

/**
 * Finds the custom setters of a bean class: the attributes its Java class sets with a public
 * method of its own, which rows must be set through one by one instead of in one batch. The
 * result of a class is kept.
 */
public class BeanAnalyzer {

	/**
	 * Results are never removed, so each class is inspected at most once per caller race.
	 */
	private Map<String, BeanAnalyzerResult> results = new ConcurrentHashMap<String, BeanAnalyzerResult>();

	/**
	 * @param info the bean's description; a row is custom when it sets one of the setters, so the
	 *            description is not needed to tell
	 */
	public BeanAnalyzerResult inspectBean(String beanClass, MBeanInfo info) {
		BeanAnalyzerResult result = results.get(beanClass);
		if (result == null) {
			result = inspect(beanClass);
			// Two threads may both inspect a class. The first stored result wins, and every caller
			// gets that one.
			BeanAnalyzerResult old = results.putIfAbsent(beanClass, result);
			if (old != null) {
				result = old;
			}
		}
		return result;
	}

	private BeanAnalyzerResult inspect(String beanClass) {
		BeanAnalyzerResult result = new BeanAnalyzerResult();
		try {
			// getDeclaredMethods sees only the class's own methods, so inherited setters do not
			// count.
			for (Method m : Class.forName(beanClass).getDeclaredMethods()) {
				// "set" alone is excluded by the length check. The attribute is what follows, so
				// setMac gives "Mac".
				if (Modifier.isPublic(m.getModifiers()) && m.getName().startsWith("set") && m.getName().length() > 3
						&& m.getParameterCount() == 1) {
					result.setters.add(m.getName().substring(3));
				}
			}
		}
		catch (ClassNotFoundException e) {
			// a class not known here has no custom setters
		}
		// A class that cannot be loaded also ends with status 1, and that result is kept too.
		result.status = result.setters.isEmpty() ? 1 : 3;
		return result;
	}

	/**
	 * status 1: no custom setters, 3: some (their attribute names in setters).
	 */
	public static class BeanAnalyzerResult {

		public int status;
		public Set<String> setters = new HashSet<String>();
	}
}
