// Stand-in for org.reflections (no served version has this API): only the members this project calls.
package org.reflections.util;

import io.github.classgraph.ClassGraph;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class ClasspathHelper {

	/**
	 * The classpath entries that are directories, not jars.
	 */
	public static Collection<URL> getUrlsForSourcesOnly() {
		Collection<URL> urls = new ArrayList<URL>();
		for (File file : new ClassGraph().getClasspathFiles()) {
			if (file.isDirectory()) {
				try {
					urls.add(file.toURI().toURL());
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return urls;
	}
}
