/*
 * Checks Norm's single-row calls on empty tables: defaults read back on insert, lazy or null get,
 * update on a second save, the locked-save conflict, composite keys and the foreign-key rule for
 * setEntity and getEntity.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltevia.norm.utils.QuickMap;

import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;

public class CrudTest {

	@Before
	public void clear() {
		TestRows.clear();
	}

	@Test
	public void insertSetsTheIdAndReadsDefaultsBack() {
		NEntity author = Norm.create("author").set("full_name", "Ann");
		Serializable id = Norm.save(author);
		assertNotNull(id);
		assertEquals(id.toString(), author.getId().toString());
		// score and created are not set, so these are column defaults read back after the insert;
		// score defaults to 5.
		assertEquals(5, author.get("score"));
		assertNotNull(author.get("created"));
		assertTrue(author.isPersistent());
	}

	@Test
	public void getIsLazyAndNullWithoutARow() {
		Serializable id = TestRows.author("Ann", 7).getId();
		// The lazy entity holds no fields until the first get loads them.
		NEntity lazy = Norm.get("author", id);
		assertTrue(lazy.isLazy());
		assertFalse(lazy.containsKey("full_name"));
		assertEquals("Ann", lazy.get("full_name"));
		assertFalse(lazy.isLazy());
		assertEquals(7, Norm.getEager("author", id).get("score"));
		// A missing id still gives null from get, not a lazy shell.
		assertNull(Norm.get("author", -1));
		assertNull(Norm.getEager("author", -1));
	}

	@Test
	public void getByACompositeKey() {
		Norm.save(Norm.create("book_tag").set("book_id", 1).set("tag", "red").set("note", "warm"));
		NEntity tag = Norm.get("book_tag", new QuickMap().put("book_id", 1).put("tag", "red"));
		assertEquals("warm", tag.get("note"));
		// idCode puts $$ before each key value, book_id 1 then tag red.
		assertEquals("$$1$$red", tag.idCode());
		assertNull(Norm.get("book_tag", new QuickMap().put("book_id", 1).put("tag", "blue")));
	}

	@Test
	public void saveUpdatesAPersistentEntity() {
		NEntity author = TestRows.author("Ann", 1);
		Norm.save(author.set("full_name", "Bea"));
		assertEquals("Bea", Norm.getEager("author", author.getId()).get("full_name"));
		// One row: saving a persistent entity updates it.
		assertEquals(1, TestRows.count("n_author"));
	}

	@Test
	public void lockedSaveOfAStaleCopyThrows() {
		Serializable id = TestRows.author("Ann", 1).getId();
		NEntity first = Norm.getEager("author", id);
		NEntity stale = Norm.getEager("author", id);
		// Both copies hold the same lock_version; this locked save moves it, so the stale copy's
		// locked save is refused and score 3 never lands.
		Norm.save(first.set("score", 2), true);
		try {
			Norm.save(stale.set("score", 3), true);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof StaleObjectException);
		}
		assertEquals(2, Norm.getEager("author", id).get("score"));
	}

	@Test
	public void deleteRemovesTheRow() {
		NEntity author = TestRows.author("Ann", 1);
		Norm.delete(author);
		assertFalse(author.isPersistent());
		assertNull(Norm.get("author", author.getId()));
	}

	@Test
	public void setEntityStoresTheIdAndGetEntityLoadsIt() {
		NEntity author = TestRows.author("Ann", 1);
		NEntity book = Norm.create("book").set("title", "Tides").setEntity("author_id", author);
		// setEntity keeps just the author's id; getEntity loads the row by it.
		assertEquals(author.getId(), book.get("author_id"));
		Norm.save(book);
		assertEquals("Ann", Norm.getEager("book", book.getId()).getEntity("author_id").get("full_name"));
	}

	@Test
	public void aColumnWithoutAForeignKeyIsNoReference() {
		NEntity book = Norm.create("book");
		try {
			// title has no foreign key, so both calls throw, even with null.
			book.setEntity("title", null);
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			book.getEntity("title");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
