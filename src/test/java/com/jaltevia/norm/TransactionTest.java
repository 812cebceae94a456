/*
 * Checks that nested inTransaction calls join the outer one, committing and rolling back together,
 * and that a thread option decides whether the connection closes after each transaction.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;

public class TransactionTest {

	@Before
	public void clear() {
		TestRows.clear();
	}

	@Test
	public void nestedCallsCommitTogetherAndRollBackTogether() {
		Norm.inTransaction(new NormTransactionCallback() {
			public void doInTransaction() throws Exception {
				TestRows.author("A", 1);
				// The Ex callback's return value comes back from inTransaction, here B's id.
				assertNotNull(Norm.inTransaction(new NormTransactionCallbackEx() {
					public Object doInTransaction() throws Exception {
						return TestRows.author("B", 2).getId();
					}
				}));
			}
		});
		assertEquals(2, TestRows.count("n_author"));
		try {
			Norm.inTransaction(new NormTransactionCallback() {
				public void doInTransaction() throws Exception {
					TestRows.author("C", 3);
					Norm.inTransaction(new NormTransactionCallback() {
						public void doInTransaction() throws Exception {
							throw new Exception("inner");
						}
					});
				}
			});
			fail();
		} catch (RuntimeException expected) {
		}
		// Still 2: the inner failure undid C, saved by the outer callback.
		assertEquals(2, TestRows.count("n_author"));
	}

	@Test
	public void theConnectionStaysOpenOnlyWhenAutoCloseIsOff() throws Exception {
		NormServer.setThreadOption("autoCloseConnectionAfterTransaction", false);
		try {
			Connection kept = NormServer.get().getConnection();
			TestRows.author("A", 1);
			// With auto-close off, the save reused the connection and left it open.
			assertSame(kept, NormServer.get().getConnection());
			assertFalse(kept.isClosed());
		} finally {
			// Reset in finally so later tests close connections again.
			NormServer.setThreadOption("autoCloseConnectionAfterTransaction", true);
		}
		Connection closed = NormServer.get().getConnection();
		TestRows.author("B", 2);
		// With auto-close on, the save closed the connection taken before it.
		assertTrue(closed.isClosed());
	}
}
