// Stand-in for the host form platform: calls a service of another app; here a class remote.<app>.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	/** Runs the public static method of that name and argument count of class remote.appId.serviceName. */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		Object[] args = params == null ? new Object[0] : params;
		try {
			Class<?> service = Class.forName("remote." + appId + "." + serviceName);
			for (Method method : service.getMethods()) {
				if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == args.length) {
					return method.invoke(null, args);
				}
			}
			throw new IllegalArgumentException("No service method " + appId + "." + serviceName + "." + methodName + " with " + args.length + " arguments");
		} catch (ClassNotFoundException | IllegalAccessException e) {
			throw new IllegalArgumentException("No service " + appId + "." + serviceName, e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		}
	}
}
