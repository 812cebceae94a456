package com.jaltevia.norm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void readsTablesUnderTheirShortNames() {
		NEntityDefine author = NormServer.get().getEntityDefines().get("author");
		assertEquals("n_author", author.rawTableName);
		assertEquals("id", author.id);
		assertTrue(author.fields.containsKey("full_name"));
		assertTrue(author.isPKAutoIncrement());
	}
}
