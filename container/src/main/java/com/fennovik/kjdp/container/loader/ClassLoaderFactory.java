/*
 * Builds URLClassLoader instances over class-path entries given as a path string, a single File or
 * a File array.
 */
package com.fennovik.kjdp.container.loader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClassLoaderFactory {
	public static final String JAR_SUFFIX = "jar";
	public static final String CLASS_SUFFIX = "class";

	public static ClassLoader createClassLoader(String classPath, ClassLoader parent) throws Exception {
		return createClassLoader(new File(classPath), parent);
	}

	public static ClassLoader createClassLoader(File classPathFile, ClassLoader parent) throws Exception {
		return createClassLoader(new File[] {classPathFile}, parent);
	}

	public static ClassLoader createClassLoader(File[] classPathFile, ClassLoader parent) throws Exception {

		// The LinkedHashSet keeps the given order and drops duplicates, so a file listed twice
		// yields one URL.
		Set<URL> set = new LinkedHashSet<URL>();
		for (int i = 0; i < classPathFile.length; i++) {
			set.add(classPathFile[i].toURI().toURL());
		}
		URL[] array = set.toArray(new URL[set.size()]);
		// With a null parent, the one-argument constructor uses the system class loader as the
		// parent.
		if (parent != null) {
			return new URLClassLoader(array, parent);
		}
		return new URLClassLoader(array);
	}

}
