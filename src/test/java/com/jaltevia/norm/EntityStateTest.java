/*
 * Checks state an entity carries besides its values: a JSON round trip through the memcached
 * transcoder, refresh, equality of lazy and eager copies, and Java serialization.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jaltevia.norm.cache.memcached.JSONTranscoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;

public class EntityStateTest {

	@Before
	public void clear() {
		TestRows.clear();
	}

	@Test
	public void jsonRoundTripIsTypedByColumn() {
		NEntity book = Norm.create("book").set("title", "Tides").set("price", new BigDecimal("9.50")).set("page_count", 12);
		Norm.save(book);
		NEntity loaded = Norm.getEager("book", book.getId());
		// JSON text has no Java types, so toEntity must type each value by its column for the maps
		// to match.
		NEntity back = JSONTranscoder.toEntity(JSONTranscoder.toJson(loaded));
		assertEquals(loaded.nakedMap(), back.nakedMap());
		assertTrue(back.isPersistent());
	}

	@Test
	public void refreshNakedMapAndEquality() {
		Serializable id = TestRows.author("Ann", 1).getId();
		NEntity eager = Norm.getEager("author", id);
		// The raw update bypasses the entity, so eager keeps score 1 until refresh rereads the
		// row.
		Norm.createSqlQuery("update n_author set score = 9").update();
		assertEquals(9, eager.refresh().get("score"));
		NEntity lazy = Norm.get("author", id);
		// nakedMap of the lazy copy gives its full values, and equality and hashCode hold across
		// lazy and eager.
		assertEquals(eager.nakedMap(), lazy.nakedMap());
		assertEquals(eager, lazy);
		assertEquals(eager.hashCode(), lazy.hashCode());
	}

	@Test
	public void serializationRestoresTheTable() throws Exception {
		NEntity author = Norm.getEager("author", TestRows.author("Ann", 1).getId());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(author);
		out.close();
		NEntity copy = (NEntity) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Deserialization must hand back the definition the server holds, not a copy.
		assertSame(author.getDefine(), copy.getDefine());
		assertEquals(author.nakedMap(), copy.nakedMap());
	}
}
