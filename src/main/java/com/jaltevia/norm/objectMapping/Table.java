/*
 * Runtime annotation naming the table a scanned class maps to.
 */
package com.jaltevia.norm.objectMapping;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	String name();
}
