/*
 * Base for annotation-mapped classes, holding lazy and persistent flags as transient fields and
 * two empty hooks that TableAnnotationsHelper calls after each conversion.
 */
package com.jaltevia.norm.objectMapping;

public abstract class AbstractEntity {

	private transient boolean lazy;
	private transient boolean persistent;

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean lazy) {
		this.lazy = lazy;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public void afterObject2NEntity() {

	}

	public void afterNEntity2Object() {

	}

}
