// Stand-in for org.reflections (no served version has this API): only the members this project calls.
package org.reflections.util;

import org.reflections.Configuration;
import org.reflections.scanners.Scanner;

import java.net.URL;
import java.util.Collection;

public abstract class AbstractConfiguration implements Configuration {
	private Collection<URL> urls;
	private Scanner[] scanners;

	public Collection<URL> getUrls() {
		return urls;
	}

	public void setUrls(Collection<URL> urls) {
		this.urls = urls;
	}

	public void setScanners(Scanner[] scanners) {
		// Never read here; Reflections scans with the scanners its configuration gives.
		this.scanners = scanners;
	}
}
