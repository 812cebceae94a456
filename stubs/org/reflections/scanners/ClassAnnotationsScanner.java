// Stand-in for org.reflections (no served version has this API): only the members this project calls.
package org.reflections.scanners;

public class ClassAnnotationsScanner implements Scanner {
}
