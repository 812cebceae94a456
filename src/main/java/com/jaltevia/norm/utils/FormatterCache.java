/*
 * Gives each thread its own lazily created Formatter, so threads never share one.
 */
package com.jaltevia.norm.utils;

import java.util.Formatter;

class FormatterCache extends ThreadLocal<Formatter> {

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.ThreadLocal#initialValue()
   */
  @Override
  protected synchronized Formatter initialValue() {
    // Formatter is not thread-safe, hence one per thread.
    return new Formatter();
  }
}
