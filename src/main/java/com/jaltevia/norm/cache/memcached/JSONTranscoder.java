/*
 * Converts an NEntity to and from a JSON string of the form {"table": name, "fields": {column:
 * text}}, writing every value as text and reading it back by the column's java.sql.Types code from
 * the current entity defines. objToString and strToObject are the per-value pair: null becomes a
 * backslash-null marker and any java.util.Date, including the java.sql date types, becomes its
 * epoch milliseconds.
 */
package com.jaltevia.norm.cache.memcached;

import com.jaltevia.norm.NEntity;
import com.jaltevia.norm.NEntityDefine;
import com.jaltevia.norm.NEntityFieldDefine;
import com.jaltevia.norm.NormServer;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JSONTranscoder {
	public JSONTranscoder(){
		
	}
	
	public static String toJson(NEntity e){
		JSONStringer s=new JSONStringer();
		try {
			s.object();
			s.key("table").value(e.getDefine().tableName); 
			s.key("fields").object();

			// nakedMap supplies the raw column map; each value is stringified, so the JSON holds
			// only strings.
			HashMap m=e.nakedMap();
			for (Object key:m.keySet()){
				s.key((String)key).value(objToString(m.get(key)));				
			}				
			s.endObject();
			
			s.endObject();
		} catch (JSONException e1) {
			throw new RuntimeException(e1);
		}
		return s.toString();  
	}
	
	public static NEntity toEntity(String json){
		NEntity ne=new NEntity();
		try {
			JSONObject obj=new JSONObject(json);
			NormServer server=NormServer.get();
			// The define comes from the running NormServer, so decoding uses the table layout
			// current at read time, not the one at encode time.
			NEntityDefine nd=server.getEntityDefines().get(obj.getString("table"));
			ne.setDefine(nd);

			// an entity restored from the cache is never lazy
			ne.setLazy(false);

			JSONObject fields=obj.getJSONObject("fields");
			Iterator it=fields.keys();
			while(it.hasNext()){
				String key=(String) it.next();
				String strValue=fields.getString(key);
				
				// check if there is a column of key in the table definition
				NEntityFieldDefine fd=nd.fields.get(key);
				if (fd==null){
					//currently the table def may be differs from the cached NEntity. simply ignore the not-in-table column
					continue;
				}

				// For example an INTEGER column stored as "42" comes back as Integer 42, and a
				// TIMESTAMP stored as "1500000000000" comes back as a Timestamp at that
				// millisecond.
				Object value=strToObject(strValue, fd.type);					
				
				ne.put(key, value);
			}
			
			//Now we know it's persistent
			ne.setPersistent(true);
			return ne;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String objToString(Object obj){
		if (obj==null){
			return "\\null";
		}
		if (obj instanceof Date){
			return ((Date)obj).getTime()+"";
		}
		return String.valueOf(obj);
	}
	
	public static Object strToObject(String str,int type){
		if (str.equals("\\null")){
			return null;
		}
		switch (type) {
		case Types.VARCHAR:
			return str;
		case Types.CHAR:
			return str;
		case Types.INTEGER:
			return Integer.valueOf(str);
		case Types.BOOLEAN:
			return Boolean.valueOf(str);
		// BIT accepts true or false in any case; anything else is parsed as a Byte, so "1" gives
		// Byte 1.
		case Types.BIT:
			if ("true".equalsIgnoreCase(str)) {
				return true;
			} else if ("false".equalsIgnoreCase(str)) {
				return false;
			}
			return Byte.valueOf(str);
		case Types.TINYINT:
			return Byte.valueOf(str);
		case Types.SMALLINT:
			return Short.valueOf(str);
		case Types.REAL:
			return Float.valueOf(str);		
		// FLOAT maps to Double while REAL maps to Float.
		case Types.FLOAT:
			return Double.valueOf(str);
		case Types.DOUBLE:
			return Double.valueOf(str);
		case Types.DATE:
			return new java.sql.Date(Long.valueOf(str));
		case Types.TIME:
			return new Time(Long.valueOf(str));
		case Types.TIMESTAMP:
			return new Timestamp(Long.valueOf(str));
		case Types.NUMERIC:
			return new BigDecimal(str);
		case Types.DECIMAL:
			return new BigDecimal(str);
		case Types.BIGINT:
			return Long.valueOf(str);
		case Types.LONGVARCHAR:
			return str;
		case Types.BINARY:
			// Binary, OTHER and JAVA_OBJECT columns, and any type code not listed, throw instead
			// of decoding.
			throw new RuntimeException(
					"Not supported transcode type : java.sql.Types.BINARY ");
		case Types.VARBINARY:
			throw new RuntimeException(
					"Not supported transcode type : java.sql.Types.VARBINARY");
		case Types.OTHER:
			throw new RuntimeException(
					"Not supported transcode type : java.sql.Types.OTHER");
		case Types.JAVA_OBJECT:
			throw new RuntimeException(
					"Not supported transcode type : java.sql.Types.JAVA_OBJECT");

		default:
			throw new RuntimeException("Not supported transcode type :" + type);
		}
	}
}
