/*
 * Tests raw SQL through NSqlQuery and NSmartQuery on three authors, A with score 1, B and C with
 * score 2, checking named parameters, IN lists, format arguments, limits, paged queries with a
 * count query, update counts, failures and execStatement output.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltevia.norm.utils.JDBCMetadataUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class SqlQueryTest {

	@Before
	public void threeAuthors() {
		TestRows.clear();
		TestRows.author("A", 1);
		TestRows.author("B", 2);
		TestRows.author("C", 2);
	}

	@Test
	public void namedParamsAnInListAndFormatArgs() {
		// %s takes the trailing argument, the table name, and :names expands to the three values;
		// score above 1 leaves B then C.
		List<Map<String, Object>> rows = Norm.<Map<String, Object>>createSqlQuery(
				"select full_name from %s where full_name in (:names) and score > :min order by full_name", "n_author")
				.setParam("names", Arrays.asList("A", "B", "C")).setParam("min", 1).query().getInnerRows();
		assertEquals(2, rows.size());
		assertEquals("B", rows.get(0).get("full_name"));
		// Names sharing a prefix, s and sName, bind apart: C alone is not B and above 1.
		assertEquals(1, Norm.createSqlQuery("select * from n_author where full_name <> :sName and score > :s")
				.setParam("sName", "B").setParam("s", 1).query().totalRowCount);
	}

	@Test
	public void limitPageAndUpdate() {
		// totalRowCount is 2 of 3 rows, so it counts the limited result.
		assertEquals(2, Norm.createSqlQuery("select * from n_author order by id").setLimit(1, 2).query().totalRowCount);
		PagedResult<Map<String, Object>> page = Norm.<Map<String, Object>>createSqlQuery(
				"select * from n_author where score > :min order by id").setParam("min", 0)
				.queryWithPage(2, 2, "select count(*) from n_author where score > :min");
		assertEquals(2, page.totalPage);
		assertEquals(3, page.totalRowCount);
		assertEquals(1, page.currentPageRowCount);
		assertEquals("C", page.first().get("full_name"));
		// The JDBC update count: B and C had score 2.
		assertEquals(2, Norm.createSqlQuery("update n_author set score = 0 where score = :s").setParam("s", 2).update());
	}

	@Test
	public void errorPaths() {
		try {
			// A parameter the SQL lacks is an error, not ignored.
			Norm.createSqlQuery("select 1").setParam("x", 1);
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			Norm.createSqlQuery("select * from n_author").setLimit(1).queryWithPage(1, 1, "select count(*) from n_author");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			// SQL errors reach the caller unchecked, as RuntimeException.
			Norm.createSqlQuery("update n_missing set x = 1").update();
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			Norm.createSqlQuery("select * from n_missing").query();
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			Norm.createSqlQuery("select nope from n_author").queryWithPage(2, 1, "select count(*) from n_author");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void smartQueryCountsMatchingRows() {
		NSmartQuery byStatic = new NSmartQuery("author").condition(" score = 2").orderBy("full_name").run();
		assertEquals(2, byStatic.getRecordNumber());
		assertEquals(1, byStatic.getTotalPage());
		Map<String, Object> name = new HashMap<String, Object>();
		name.put("full_name", "B");
		// The map adds equality per entry to the static condition: score 2 and name B leave one
		// row.
		assertEquals(1, new NSmartQuery("author").condition(" score = 2").dynamicCondition(name).run().getRecordNumber());
		Map<String, Object> score = new HashMap<String, Object>();
		score.put("score", 2);
		assertEquals(2, new NSmartQuery("author").dynamicCondition(score).run().getRecordNumber());
	}

	@Test
	public void execStatementPrintsTheUpdateCount() throws Exception {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		JDBCMetadataUtils.execStatement(NormServer.get().getConnection(), "update n_author set score = 4", out, ";");
		out.flush();
		// All three authors match, hence 3; endsWith skips whatever execStatement prints before
		// the count.
		assertTrue(text.toString().endsWith("3 rows affected.;;" + System.lineSeparator()));
	}
}
