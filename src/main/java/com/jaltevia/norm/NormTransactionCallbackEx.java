/*
 * Work run in a transaction that returns a result and may throw checked exceptions.
 */
package com.jaltevia.norm;

public interface NormTransactionCallbackEx {
	Object doInTransaction() throws Exception;
}
