/*
 * Checks what start-up reads: definitions under table names without n_, with columns, keys,
 * defaults and shared references, and the cache and pool set by the properties file.
 * forceInitialize is tried with other files, and /norm.properties is restored in finally so later
 * tests run as usual.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltevia.norm.cache.NoCacheManager;
import com.jaltevia.norm.cache.ehcache.EhcacheManager;
import com.jaltevia.norm.utils.CacheUtil;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class StartTest {

	@Test
	public void readsPrefixedTablesUnderTheirShortNames() {
		NEntityDefine author = NormServer.get().getEntityDefines().get("author");
		assertEquals("n_author", author.rawTableName);
		assertEquals("id", author.id);
		assertEquals(new TreeSet<String>(Arrays.asList("id", "full_name", "score", "created", "lock_version")),
				new TreeSet<String>(author.fields.keySet()));
		assertTrue(author.isPKAutoIncrement());
		assertTrue(author.hasDefaultValueField);
		NEntityDefine book = NormServer.get().getEntityDefines().get("book");
		// assertSame: references point at the shared author definition, not a copy.
		assertSame(author, book.references.get("author_id"));
		assertEquals(new TreeSet<String>(Arrays.asList("book_id", "tag")), NormServer.get().getEntityDefines().get("book_tag").ids);
		assertTrue(CacheUtil.getCacheManager() instanceof NoCacheManager);
	}

	@Test
	public void forceInitializeRebuildsFromAnotherFile() {
		NormServer.setPropertiesFile("/norm-ehcache.properties");
		try {
			NormServer.forceInitialize();
			assertTrue(CacheUtil.getCacheManager() instanceof EhcacheManager);
			// RecordingPool ran with the pool string from this file.
			assertEquals("size=2", RecordingPool.params);
			NormServer.setPropertiesFile("/missing.properties");
			try {
				NormServer.forceInitialize();
				fail();
			} catch (RuntimeException expected) {
			}
			NormServer.setPropertiesFile("/norm-nodriver.properties");
			try {
				NormServer.forceInitialize();
				fail();
			} catch (RuntimeException expected) {
				// A driver class that can't load surfaces as the cause of a RuntimeException.
				assertTrue(expected.getCause() instanceof ClassNotFoundException);
			}
		} finally {
			NormServer.setPropertiesFile("/norm.properties");
			NormServer.forceInitialize();
		}
		// Start-up works again after the failed attempts.
		assertTrue(NormServer.get().getEntityDefines().containsKey("author"));
	}
}
