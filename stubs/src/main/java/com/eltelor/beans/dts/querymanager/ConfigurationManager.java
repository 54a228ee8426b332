// Stand-in for the editor host program's beans (not available here): the editor's configuration, of which the per-namespace concept/term initializers are used.
package com.eltelor.beans.dts.querymanager;

import com.eltelor.apps.dts.editor.modules.DTSConceptTermInitializer;

import java.util.HashMap;
import java.util.Map;

/**
 * The initializer for a namespace is the DTSConceptTermInitializer class named by the system
 * property "dts.initializer.&lt;namespace id&gt;", or else by "dts.initializer" (for every
 * namespace); none when neither is set. Each class is instantiated once.
 */
public class ConfigurationManager {
	public static final String INITIALIZER_PROPERTY = "dts.initializer";

	private static ConfigurationManager instance;

	private final Map<String, DTSConceptTermInitializer> initializers = new HashMap<String, DTSConceptTermInitializer>();

	public static synchronized ConfigurationManager getInstance() {
		if (instance == null)
			instance = new ConfigurationManager();
		return instance;
	}

	/**
	 * The initializer configured for the namespace, or null. A configured class that cannot be
	 * loaded or instantiated is an error (IllegalStateException), not silently ignored.
	 */
	public synchronized DTSConceptTermInitializer getInitializer(int namespaceId) {
		String className = System.getProperty(INITIALIZER_PROPERTY + "." + namespaceId);
		if (className == null || className.trim().length() == 0)
			className = System.getProperty(INITIALIZER_PROPERTY);
		if (className == null || className.trim().length() == 0)
			return null;
		className = className.trim();
		DTSConceptTermInitializer init = initializers.get(className);
		if (init == null) {
			try {
				Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
				init = (DTSConceptTermInitializer) cls.getConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Unable to create the initializer '" + className + "' for namespace "
						+ namespaceId + ": " + e, e);
			}
			initializers.put(className, init);
		}
		return init;
	}
}
