/*
 * Checks the object layer: classes extending AbstractEntity under @Table are saved, read, listed,
 * paged, queried and deleted through Norm, then read back as NEntity rows to see which columns
 * were written. Fields map by the camel-case rule, pageCount to page_count, unless @Column names
 * the column.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltevia.norm.objectMapping.AbstractEntity;
import com.jaltevia.norm.objectMapping.Column;
import com.jaltevia.norm.objectMapping.Table;

import java.io.Serializable;
import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

public class ObjectMappingTest {

	@Table(name = "book")
	public static class Book extends AbstractEntity {
		Integer id;
		String title;
		BigDecimal price;
		Integer pageCount;
		@Column(name = "author_id")
		Integer writer;
	}

	/**
	 * greeting and converted match no author column; the two hooks below set them.
	 */
	@Table(name = "author")
	public static class Author extends AbstractEntity {
		Integer id;
		@Column(name = "full_name")
		String name;
		Long lockVersion;
		String greeting;
		boolean converted;

		/**
		 * Runs on save: converted is true once Norm.save returns.
		 */
		public void afterObject2NEntity() {
			converted = true;
		}

		/**
		 * Runs on getObj after the fields are filled, so greeting sees the loaded name.
		 */
		public void afterNEntity2Object() {
			greeting = "Hi " + name;
		}
	}

	@Table(name = "tag")
	public static class Tag extends AbstractEntity {
		Integer id;
		String label;
	}

	@Before
	public void clear() {
		TestRows.clear();
	}

	private static Serializable saveBook(String title, int pageCount, Integer writer) {
		Book book = Norm.createObj(Book.class);
		book.title = title;
		book.pageCount = pageCount;
		book.writer = writer;
		return Norm.save(book);
	}

	@Test
	public void savesReadsAndDeletesAnnotatedObjects() {
		// getId is Serializable; it is narrowed to Integer to match writer.
		Integer writer = ((Number) TestRows.author("Ann", 1).getId()).intValue();
		Serializable id = saveBook("Tides", 120, writer);
		NEntity row = Norm.getEager("book", id);
		assertEquals(120, row.get("page_count"));
		assertEquals(writer, row.get("author_id"));
		Book read = Norm.getObj(Book.class, id);
		assertEquals("Tides", read.title);
		assertEquals(writer, read.writer);
		assertTrue(read.isPersistent());
		Norm.delete(read);
		assertNull(Norm.getObj(Book.class, id));
	}

	@Test
	public void listsPagesAndQueriesAsObjects() {
		saveBook("A", 100, null);
		saveBook("B", 200, null);
		saveBook("C", 300, null);
		// No class is passed, so the table name book has to lead to Book.
		PagedResult<Book> all = Norm.getList("book").setOrder("page_count").runObj();
		assertEquals(Integer.valueOf(100), all.first().pageCount);
		// Size 2, page 2 of three books: C alone.
		PagedResult<Book> second = Norm.getList("book").setOrder("page_count").pageObj(2, 2);
		assertEquals(2, second.totalPage);
		assertEquals("C", second.first().title);
		NSqlQuery<Book> query = new NSqlQuery<Book>("select * from n_book where page_count > :n order by page_count").setParam("n", 150);
		assertEquals("B", query.queryObj(Book.class).first().title);
		// The count query repeats the :n filter; size 1 over B and C makes 2 pages, and page 2 is
		// C.
		PagedResult<Book> page = query.queryObjWithPage(1, 2, "select count(*) from n_book where page_count > :n", Book.class);
		assertEquals(2, page.totalPage);
		assertEquals("C", page.first().title);
	}

	@Test
	public void aSavedObjectHoldsItsRowSoItsNextSaveUpdatesIt() {
		Author author = Norm.createObj(Author.class);
		author.name = "Ann";
		author.lockVersion = 0L;
		Norm.save(author);
		author.name = "Bea";
		// Both locked saves succeed, so the object must carry the version each save leaves; one
		// row shows they updated.
		Norm.save(author, true);
		Norm.save(author, true);
		assertEquals(1, TestRows.count("n_author"));
		assertEquals("Bea", Norm.getEager("author", author.id).get("full_name"));
		Norm.delete(author);
		assertEquals(0, TestRows.count("n_author"));

		Tag tag = Norm.createObj(Tag.class);
		tag.label = "new";
		Norm.save(tag);
		tag.label = "old";
		// Without locking too, the second save updates the row.
		Norm.save(tag);
		assertEquals(1, TestRows.count("n_tag"));
		assertEquals("old", Norm.getEager("tag", tag.id).get("label"));
	}

	@Test
	public void conversionsCallTheHooks() {
		Author author = Norm.createObj(Author.class);
		author.name = "Ann";
		author.lockVersion = 0L;
		Serializable id = Norm.save(author);
		assertTrue(author.converted);
		assertEquals("Hi Ann", Norm.getObj(Author.class, id).greeting);
	}
}
