/*
 * Turns the current ResultSet row into an NEntity bound to the given definition and lazy flag. It
 * copies each column under its label and marks the entity persistent, because the entity came from
 * the database.
 */
package com.jaltevia.norm.builder;

import com.jaltevia.norm.NEntity;
import com.jaltevia.norm.NEntityDefine;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class NEntityResultRowBuilder implements ResultRowBuilder<NEntity> {
	
	private NEntityDefine define;
	private boolean lazy;

	public NEntityResultRowBuilder(NEntityDefine define, boolean lazy){
		this.define = define;
		this.lazy = lazy;
	}
	
	public NEntity buildRow(ResultSet rs) throws SQLException{
		NEntity ne=  new NEntity();
		ne.setDefine(define);
		ne.setLazy(lazy);
		ResultSetMetaData meta = rs.getMetaData();
		int count = meta.getColumnCount();
		for(int i= 0; i < count; i++){
			String name = meta.getColumnLabel(i+1);
			ne.put(name, rs.getObject(name));
		}
		ne.setPersistent(true);
		return ne;
	}


}
