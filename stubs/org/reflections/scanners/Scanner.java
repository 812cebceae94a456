// Stand-in for org.reflections (no served version has this API): only the members this project calls.
package org.reflections.scanners;

/**
 * What a scan looks for.
 */
public interface Scanner {
}
