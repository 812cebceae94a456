// Stand-in for org.reflections (no served version has this API): only the members this project calls.
package org.reflections;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

/**
 * Scans the configured URLs with ClassGraph.
 */
public class Reflections {
	private final Configuration configuration;

	public Reflections(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * The classes under the configured URLs that carry the annotation, loaded by the context class
	 * loader.
	 */
	public Set<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation) {
		Set<Class<?>> result = new HashSet<Class<?>>();
		// Scans on each call here; Reflections scans once, in its constructor.
		try (ScanResult scan = new ClassGraph().overrideClasspath(configuration.getUrls()).enableAnnotationInfo().scan()) {
			for (String name : scan.getClassesWithAnnotation(annotation).getNames()) {
				result.add(Class.forName(name, false, Thread.currentThread().getContextClassLoader()));
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
}
