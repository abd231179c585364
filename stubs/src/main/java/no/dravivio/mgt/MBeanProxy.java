// Stand-in for the host's bean proxy: an object with the bean's interface (the class name plus
// "MBean") whose getters read attributes and whose other methods invoke operations through the
// management server.
package no.dravivio.mgt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class MBeanProxy {

	public static Object createInstance(MOID moid, ManagementServer ms) throws ClassNotFoundException {
		Class<?> type = Class.forName(moid.getClassname() + "MBean");
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (name.startsWith("get") && method.getParameterCount() == 0) {
					return ms.getAttribute(moid, name.substring(3));
				}
				Class<?>[] types = method.getParameterTypes();
				String[] signature = new String[types.length];
				for (int i = 0; i < types.length; i++) {
					signature[i] = types[i].getName();
				}
				return ms.invoke(moid, name, args, signature);
			}
		});
	}
}
