// Stand-in for the editor host program (not available here): finds the module classes of given packages on the class path and instantiates them.
package com.eltelor.apps.dts.editor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Scans the class path (directories and jars: the java.class.path entries and whatever the class
 * loader serves for the package paths) for the classes in the given packages and their
 * sub-packages, and makes one instance of every public, concrete class assignable to the type
 * that has a public no-argument constructor.
 */
public class DTSEditorModuleFinder {
	private final ClassLoader loader;

	public DTSEditorModuleFinder() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		loader = cl != null ? cl : DTSEditorModuleFinder.class.getClassLoader();
	}

	/**
	 * One entry per class found, ordered by class name. A class that fails to load or to
	 * instantiate is reported on the console and skipped.
	 */
	public List<ModuleEntry> find(String[] packages, Class<?> type) throws Exception {
		Set<String> classNames = new TreeSet<String>();
		for (String pkg : packages) {
			String path = pkg.replace('.', '/');
			for (File root : classPathRoots(path))
				collect(root, path, classNames);
		}
		List<ModuleEntry> entries = new ArrayList<ModuleEntry>();
		for (String name : classNames) {
			Class<?> cls;
			try {
				cls = Class.forName(name, false, loader);
			} catch (Throwable t) {
				continue; // not loadable here (e.g. a missing dependency): not a candidate
			}
			if (!type.isAssignableFrom(cls) || cls.isInterface())
				continue;
			int mod = cls.getModifiers();
			if (!Modifier.isPublic(mod) || Modifier.isAbstract(mod))
				continue;
			if (cls.getEnclosingClass() != null && !Modifier.isStatic(mod))
				continue;
			Constructor<?> ctor;
			try {
				ctor = cls.getConstructor();
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				entries.add(new ModuleEntry(name, ctor.newInstance()));
			} catch (Throwable t) {
				Throwable cause = t.getCause() != null ? t.getCause() : t;
				System.out.println("DTSEditorModuleFinder: unable to create " + name + ": " + cause);
			}
		}
		return entries;
	}

	/** Directories and jar files that may hold classes under path. */
	private Set<File> classPathRoots(String path) throws IOException {
		Set<File> roots = new LinkedHashSet<File>();
		String cp = System.getProperty("java.class.path", "");
		for (String entry : cp.split(File.pathSeparator)) {
			if (entry.length() > 0)
				roots.add(new File(entry).getAbsoluteFile());
		}
		Enumeration<URL> urls = loader.getResources(path);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				File dir = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
				// The root is the directory that holds the package path.
				File root = dir;
				for (String part : path.split("/"))
					if (part.length() > 0 && root != null)
						root = root.getParentFile();
				if (root != null)
					roots.add(root.getAbsoluteFile());
			} else if ("jar".equals(url.getProtocol())) {
				URLConnection conn = url.openConnection();
				if (conn instanceof JarURLConnection) {
					URL jarUrl = ((JarURLConnection) conn).getJarFileURL();
					if ("file".equals(jarUrl.getProtocol()))
						roots.add(new File(URLDecoder.decode(jarUrl.getPath(), "UTF-8")).getAbsoluteFile());
				}
			}
		}
		return roots;
	}

	private void collect(File root, String path, Set<String> classNames) {
		if (root.isDirectory()) {
			File dir = new File(root, path.replace('/', File.separatorChar));
			if (dir.isDirectory())
				collectDir(dir, path.replace('/', '.'), classNames);
		} else if (root.isFile() && root.getName().toLowerCase().endsWith(".jar")) {
			try {
				JarFile jar = new JarFile(root);
				try {
					String prefix = path + "/";
					Enumeration<JarEntry> en = jar.entries();
					while (en.hasMoreElements()) {
						String name = en.nextElement().getName();
						if (name.startsWith(prefix) && name.endsWith(".class"))
							addClassName(name.substring(0, name.length() - 6).replace('/', '.'), classNames);
					}
				} finally {
					jar.close();
				}
			} catch (IOException e) {
				System.out.println("DTSEditorModuleFinder: unable to read " + root + ": " + e.getMessage());
			}
		}
	}

	private void collectDir(File dir, String pkg, Set<String> classNames) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collectDir(f, pkg + "." + f.getName(), classNames);
			else if (f.getName().endsWith(".class"))
				addClassName(pkg + "." + f.getName().substring(0, f.getName().length() - 6), classNames);
		}
	}

	private static void addClassName(String name, Set<String> classNames) {
		if (!name.endsWith("package-info") && !name.endsWith("module-info"))
			classNames.add(name);
	}
}
