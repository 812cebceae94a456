/*
 * Checks list queries over five authors, A to E with scores 1 to 5, rebuilt before each test; the
 * expected counts below follow from that data.
 */
package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jaltevia.norm.utils.QuickMap;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ListTest {

	@Before
	public void fiveAuthors() {
		TestRows.clear();
		for (int score = 1; score <= 5; score++) {
			TestRows.author("ABCDE".substring(score - 1, score), score);
		}
	}

	private static int size(PagedResult<NEntity> rows) {
		return rows.getInnerRows().size();
	}

	@Test
	public void paramsFilterTheList() {
		assertEquals(1, size(Norm.getList("author").setParam("score", 3).run()));
		assertEquals(2, size(Norm.getList("author").setParam("score", ">", 3).run()));
		// Two conditions on score, the second under its own name top, both apply: 1 < score < 5
		// keeps B, C and D.
		assertEquals(3, size(Norm.getList("author").setParam("score", ">", 1).setCustomParam("score", "top", "<", 5).run()));
		assertEquals(2, size(Norm.getList("author").setInCriteriaParam("full_name", Arrays.asList("A", "C")).run()));
		assertEquals(1, size(Norm.getList("author", new QuickMap().put("full_name", "B").put("score", 2)).run()));
		TestRows.author("F", 3);
		// With F added, score 3 matches C and F; name descending puts F first.
		assertEquals("F", Norm.getList("author", new QuickMap().put("score", 3)).setOrder("full_name desc").run().first().get("full_name"));
	}

	@Test
	public void orderFirstUniqueAndIteration() {
		PagedResult<NEntity> rows = Norm.getList("author").setOrder("score desc").run();
		assertEquals("E", rows.first().get("full_name"));
		int count = 0;
		for (NEntity row : rows) {
			count++;
		}
		assertEquals(5, count);
		try {
			rows.unique();
			fail();
		} catch (RuntimeException expected) {
		}
		assertNull(Norm.getList("author").setParam("score", 9).run().first());
	}

	@Test
	public void pagesCountRowsAndPages() {
		// Page size comes first, then page number: size 2 over 5 rows makes 3 pages, and page 3
		// holds E alone.
		PagedResult<NEntity> last = Norm.getList("author").setParam("score", ">", 0).setOrder("score").page(2, 3);
		assertEquals(3, last.totalPage);
		assertEquals(5, last.totalRowCount);
		assertEquals(1, last.currentPageRowCount);
		assertEquals("E", last.first().get("full_name"));
		// Page 4 lies past the end: the counts are still set and first() is null.
		PagedResult<NEntity> pastTheEnd = Norm.getList("author").page(2, 4);
		assertEquals(3, pastTheEnd.totalPage);
		assertNull(pastTheEnd.first());
	}
}
