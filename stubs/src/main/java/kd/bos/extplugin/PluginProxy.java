// Stand-in for the host form platform: the proxy of an extension point (the default implementation and the registered ones).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * The implementations of an extension point: the default one first, then every class registered
 * for the interface in META-INF/services (java.util.ServiceLoader), in class path order.
 */
public final class PluginProxy<T> {

	private final List<T> plugins = new ArrayList<>();

	private PluginProxy(T defaultPlugin, Class<T> type) {
		plugins.add(defaultPlugin);
		for (T plugin : ServiceLoader.load(type, type.getClassLoader())) {
			plugins.add(plugin);
		}
	}

	/** The extension point name and the filter are not needed to find the registered classes here. */
	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
		return new PluginProxy<>(defaultPlugin, type);
	}

	/** Runs the call on every implementation; the results in the same order. */
	public List<Object> callAfter(Function<T, ?> call) {
		List<Object> results = new ArrayList<>(plugins.size());
		for (T plugin : plugins) {
			results.add(call.apply(plugin));
		}
		return results;
	}
}
