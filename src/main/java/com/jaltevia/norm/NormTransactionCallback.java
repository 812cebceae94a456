/*
 * Work run in a transaction, with no result, allowed to throw checked exceptions.
 */
package com.jaltevia.norm;

public interface NormTransactionCallback {
	void doInTransaction() throws Exception;
}
