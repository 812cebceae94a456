/*
 * Maps classes annotated with @Table onto the entity defines and converts between NEntity and
 * those objects by reflection. createTableAnnotationesClassesMapping must run first: it scans the
 * source classpath and fills three static maps (table to column-field map, class name to
 * field-column map, table to class) that toObject and toNEntity read. The maps are plain shared
 * HashMaps, cleared and refilled on each scan.
 */
package com.jaltevia.norm.objectMapping;

import com.jaltevia.norm.NEntity;
import com.jaltevia.norm.NEntityDefine;
import com.jaltevia.norm.Norm;
import com.jaltevia.norm.NormServer;
import com.jaltevia.norm.cache.memcached.JSONTranscoder;
import com.jaltevia.norm.utils.Logger;
import com.jaltevia.norm.utils.StringUtils;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Configuration;
import org.reflections.Reflections;
import org.reflections.scanners.ClassAnnotationsScanner;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.AbstractConfiguration;
import org.reflections.util.ClasspathHelper;

public class TableAnnotationsHelper {

	private static final Logger logger = Logger.getLogger();
	private static Map<String, Map<String, Field>> tableName2fieldCache = new HashMap<String, Map<String, Field>>();
	private static Map<String, Map<Field, String>> objectField2columnCache = new HashMap<String, Map<Field, String>>();
	private static Map<String, Class> tableName2classCache = new HashMap<String, Class>();

	public static Map<String, Class<?>> createTableAnnotationesClassesMapping(Map<String, NEntityDefine> entityDefines) {
		tableName2fieldCache.clear();
		objectField2columnCache.clear();
		tableName2classCache.clear();

		final Collection<URL> urls=ClasspathHelper.getUrlsForSourcesOnly();
		Configuration configuration=new AbstractConfiguration() {
			{
				setUrls(urls);
				setScanners(new Scanner[] {new SubTypesScanner(), new ClassAnnotationsScanner() });
			}
		};
		
		logger.info("find classpath is "+urls);
		
		Reflections reflections = new Reflections(configuration);

		Set<Class<?>> annotated = reflections.getTypesAnnotatedWith(Table.class);
		Map<String, Class<?>> result = new HashMap<String, Class<?>>();
		for (Class<?> clazz : annotated) {
			Table t = clazz.getAnnotation(Table.class);
			// Table is not marked inherited, so getAnnotation sees only a class's own annotation;
			// a scanned class lacking it stops the scan with its name.
			if (t == null) {
				throw new RuntimeException(clazz.getName());
			}
			result.put(t.name(), clazz);
			String tableName = t.name();
			NEntityDefine ed = entityDefines.get(tableName);
			if (ed != null) {
				if (tableName2classCache.get(tableName) != null) {
					throw new RuntimeException("Table " + tableName + " already mapped to " + tableName2classCache.get(tableName) + ", cannot map to " + clazz.getName());
				}
				tableName2classCache.put(tableName, clazz);

				Map<String, Field> classFields = new HashMap<String, Field>();
				// Only declared fields are read, so fields of superclasses are not mapped; a
				// field's key is its @Column name or else its name passed through unCamelCase.
				for (Field f : clazz.getDeclaredFields()) {
					Column c = f.getAnnotation(Column.class);
					classFields.put(c != null ? c.name() : StringUtils.unCamelCase(f.getName()), f);
				}

				Map<String, Field> fields = new HashMap<String, Field>();
				Map<Field, String> columns = new HashMap<Field, String>();
				for (String fieldName : ed.fields.keySet()) {
					if (classFields.containsKey(fieldName)) {
						Field f = classFields.get(fieldName);
						fields.put(fieldName, f);
						columns.put(f, fieldName);
						// Matched fields are removed so that whatever remains afterwards is
						// reported as having no column.
						classFields.remove(fieldName);
					} else {
						logger.warn("Class %s 缺少数据库表对应的字段: %s .", clazz.getName(), fieldName);
					}
				}
				tableName2fieldCache.put(tableName, fields);
				objectField2columnCache.put(clazz.getName(), columns);

				if (classFields.size() > 0) {
					for (String field : classFields.keySet()) {
						logger.warn("Class %s 有多余的字段: %s .", clazz.getName(), field);
					}
				}
			}else{
				logger.warn("Class %s 的表 @Table(name=%s) 不存在. 忽略.", clazz.getName(),tableName);				
			}

		}

		return result;

	}

	public static AbstractEntity toObject(NEntity ne) {
		String tableName = ne.getDefine().tableName;
		Class clazz = tableName2classCache.get(tableName);
		if (clazz == null) {
			throw new RuntimeException("Cannot create object for " + tableName + ", no class mapped to it ");
		}
		AbstractEntity o = null;
		try {
			// The mapped class needs an accessible no-argument constructor; instantiation failures
			// are rethrown unchecked.
			o = (AbstractEntity) clazz.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// The afterNEntity2Object hook runs inside this call, before lazy and persistent are
		// copied, so it sees the flags the new instance was constructed with.
		toObject(ne, o);
		o.setLazy(ne.isLazy());
		o.setPersistent(ne.isPersistent());
		return o;
	}

	/**
	 * Sets the mapped fields of o from ne, then calls o.afterNEntity2Object().
	 */
	public static void toObject(NEntity ne, AbstractEntity o) {
		String tableName = ne.getDefine().tableName;
		for (String fieldName : ne.getDefine().fields.keySet()) {
			// Requires that the scan registered this table's field map.
			Field f=tableName2fieldCache.get(tableName).get(fieldName);
			if (f != null) {
				try {
					f.setAccessible(true);
					Object value = ne.get(fieldName);
					// A number of another class (the BigInteger of LAST_INSERT_ID()) takes the column's type.
					if (value instanceof Number && !f.getType().isInstance(value)) {
						value = JSONTranscoder.strToObject(value.toString(), ne.getDefine().fields.get(fieldName).type);
					}
					f.set(o, value);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}catch(Exception e1){
					// class type not matched. simply ignore it
				}
			}

		}
		o.afterNEntity2Object();
	}

	public static NEntity toNEntity(AbstractEntity o) {
		Table t = o.getClass().getAnnotation(Table.class);
		if (t == null) {
			throw new RuntimeException("Cannot create NEntity for Object" + o.getClass() + ", it's not @table");
		}
		String tableName = t.name();
		NEntityDefine ed = NormServer.get().getEntityDefines().get(tableName);
		if (ed == null) {
			throw new RuntimeException("Cannot create NEntity for Object" + o.getClass() + ", no table mapped to it ");
		}
		NEntity ne = Norm.create(tableName);

		// Keyed by class name and filled only for classes whose table existed at scan time.
		Map<Field, String> fields = objectField2columnCache.get(o.getClass().getName());
		for (Field f : fields.keySet()) {
			try {
				f.setAccessible(true);
				ne.put(fields.get(f), f.get(o));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// The hook runs after the fields are copied, so field changes it makes do not reach the
		// returned NEntity.
		o.afterObject2NEntity();
		ne.setLazy(o.isLazy());
		ne.setPersistent(o.isPersistent());
		return ne;
	}


	public static String getTableName(Class clazz){
		// Reads the annotation directly, so it works without a prior scan.
		Table t=(Table) clazz.getAnnotation(Table.class);
		if (t!=null){
			return t.name();
		}
		throw new RuntimeException("Cannot find annotated table name "+clazz);
	}


}
