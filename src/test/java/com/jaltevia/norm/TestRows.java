/*
 * Fixtures for the tests: clear deletes every row, book_tag and book before author, which book
 * references; author saves one row; count reads a raw table's row count.
 */
package com.jaltevia.norm;

/**
 * Test helper: empties the tables and saves rows through Norm.
 */
public class TestRows {

	public static void clear() {
		for (String table : new String[] { "n_book_tag", "n_book", "n_author", "n_tag" }) {
			Norm.createSqlQuery("delete from " + table).update();
		}
	}

	public static NEntity author(String fullName, int score) {
		NEntity author = Norm.create("author").set("full_name", fullName).set("score", score);
		Norm.save(author);
		return author;
	}

	public static int count(String rawTableName) {
		return ((Number) Norm.createSqlQuery("select count(*) n from " + rawTableName).query().first().get("n")).intValue();
	}
}
