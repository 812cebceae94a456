/*
 * Runtime annotation giving the column name a field maps to.
 */
package com.jaltevia.norm.objectMapping;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	String name();
}
