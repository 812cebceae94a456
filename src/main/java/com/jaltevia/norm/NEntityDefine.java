/*
 * Describes one table for the entity layer: its names, per-column field definitions, key columns
 * and which columns reference other tables.
 */
package com.jaltevia.norm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class NEntityDefine {
	public String tableName;
	public String rawTableName;

	public Map<String, NEntityDefine> references = new HashMap<String, NEntityDefine>();
	// 以row_name为键
	public Map<String, NEntityFieldDefine> fields = new LinkedHashMap<String, NEntityFieldDefine>();

	/**
	 * TreeSet keeps key names sorted, which fixes the order idCode uses.
	 */
	public Set<String> ids = new TreeSet<String>();
	public String id = "";

	public boolean hasDefaultValueField = false;

	public boolean isPKAutoIncrement() {
		return fields.get(this.id).autoIncrement;
	}
}
