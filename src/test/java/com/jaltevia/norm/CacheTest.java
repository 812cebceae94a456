/*
 * Runs the entity cache on Ehcache, reinitializing the server from /norm-ehcache.properties before
 * each test and from /norm.properties after it so other classes keep the uncached setup. The tests
 * read the cache manager directly to see when a row enters it: on save, on a lazy entity's first
 * field read, and not from a rolled-back save.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltevia.norm.cache.CacheManager;
import com.jaltevia.norm.utils.CacheUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheTest {

	@Before
	public void useEhcache() {
		NormServer.setPropertiesFile("/norm-ehcache.properties");
		NormServer.forceInitialize();
		TestRows.clear();
	}

	@After
	public void useNoCache() {
		NormServer.setPropertiesFile("/norm.properties");
		NormServer.forceInitialize();
	}

	@Test
	public void repeatedGetOfASavedRowIsServedFromTheCache() {
		NEntity saved = TestRows.author("Ann", 1);
		CacheManager cache = CacheUtil.getCacheManager();
		// Hits add up across tests, hence a reading taken before the loop.
		long hits = cache.getCacheStatistics("author").getCacheHits();
		for (int i = 0; i < 3; i++) {
			assertEquals("Ann", Norm.get("author", saved.getId()).get("full_name"));
		}
		// Three hits from three gets means the save had already cached Ann.
		assertEquals(hits + 3, cache.getCacheStatistics("author").getCacheHits());
		NEntity lazy = Norm.getList("author").run().first();
		assertEquals("Ann", lazy.get("full_name"));
		assertFalse(lazy.isLazy());
		assertFalse(cache.get("author", lazy.idCode()).isLazy());
	}

	@Test
	public void loadedRowsAreCachedUntilRemoved() {
		// Raw SQL skips Norm.save, so the cache starts without Bea.
		Norm.createSqlQuery("insert n_author (full_name) values ('Bea')").update();
		NEntity lazy = Norm.getList("author").run().first();
		CacheManager cache = CacheUtil.getCacheManager();
		// Listing alone leaves the cache empty; the field read below fills it.
		assertNull(cache.get("author", lazy.idCode()));
		assertEquals("Bea", lazy.get("full_name"));
		assertNotNull(cache.get("author", lazy.idCode()));
		assertTrue(Arrays.asList(cache.getCacheNames()).contains("author"));
		cache.removeAll("author");
		assertNull(cache.get("author", lazy.idCode()));
		// Refills the cache so clearAll is tested on a non-empty one.
		Norm.get("author", lazy.getId()).get("score");
		cache.clearAll();
		assertNull(cache.get("author", lazy.idCode()));
	}

	@Test
	public void rollbackDropsTheQueuedPut() {
		final NEntity author = Norm.create("author").set("full_name", "Cy");
		try {
			Norm.inTransaction(new NormTransactionCallback() {
				public void doInTransaction() throws Exception {
					Norm.save(author);
					throw new Exception("undo");
				}
			});
			fail();
		} catch (RuntimeException expected) {
		}
		assertNull(CacheUtil.getCacheManager().get("author", author.idCode()));
		assertNull(Norm.get("author", author.getId()));
	}
}
