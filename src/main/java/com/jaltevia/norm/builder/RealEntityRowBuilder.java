/*
 * Builds the row as an NEntity through the wrapped builder, then converts it with
 * TableAnnotationsHelper.toObject and casts it to the requested AbstractEntity subtype.
 */
package com.jaltevia.norm.builder;

import com.jaltevia.norm.objectMapping.AbstractEntity;
import com.jaltevia.norm.objectMapping.TableAnnotationsHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RealEntityRowBuilder<T extends AbstractEntity> implements ResultRowBuilder<T> {
	
	private NEntityResultRowBuilder entityResultRowBuilder;
	
	public RealEntityRowBuilder(NEntityResultRowBuilder entityResultRowBuilder){
		this.entityResultRowBuilder = entityResultRowBuilder;
	}
	
	public T buildRow(ResultSet rs) throws SQLException{
		return (T)TableAnnotationsHelper.toObject(this.entityResultRowBuilder.buildRow(rs));
	}
}
