/*
 * Picks the MapperInvoker that runs a mapper method call. A static block fills a fixed table keyed
 * by strings such as "QUERY.LIST.BEAN" or "UPDATE.". When OrmConfigHolder reports a mapper
 * interceptor, each invoker is wrapped by MapperInvokerProxy; that check runs once, at class
 * initialisation. getBy fetches the method's SqlItem from NamespaceContainer, builds a key from
 * the SQL type and the declared and element return types, and caches the chosen invoker under the
 * method's meta key.
 */
package cn.bravelix.horm.proxy.mapper.invoker;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.proxy.mapper.MapperMethodMetadata;
import cn.bravelix.horm.proxy.mapper.interceptor.MapperInvokerProxy;
import cn.bravelix.horm.proxy.mapper.parse.NamespaceContainer;
import cn.bravelix.horm.proxy.mapper.parse.SqlItem;
import cn.bravelix.horm.proxy.mapper.parse.SqlType;
import cn.bravelix.horm.util.Tuple;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An enum with no constants cannot be instantiated, so it only holds the static tables and lookup
 * methods.
 */
public enum MapperInvokerManager {
;

	/**
	 * Types read as one column value: primitives and their wrappers, plus String, BigInteger,
	 * BigDecimal and java.util.Date. Class lookup is exact, so a subclass of Date is not in the
	 * set. The set is filled only in the static block below.
	 */
	private static Set<Class<?>> primaryOrMappedWrapTypeOrFrequentType = new HashSet<>(8);
	
	static {
		primaryOrMappedWrapTypeOrFrequentType.add(Boolean.class);
		primaryOrMappedWrapTypeOrFrequentType.add(boolean.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Byte.class);
		primaryOrMappedWrapTypeOrFrequentType.add(byte.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Character.class);
		primaryOrMappedWrapTypeOrFrequentType.add(char.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Short.class);
		primaryOrMappedWrapTypeOrFrequentType.add(short.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Integer.class);
		primaryOrMappedWrapTypeOrFrequentType.add(int.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Long.class);
		primaryOrMappedWrapTypeOrFrequentType.add(long.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Float.class);
		primaryOrMappedWrapTypeOrFrequentType.add(float.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Double.class);
		primaryOrMappedWrapTypeOrFrequentType.add(double.class);
		primaryOrMappedWrapTypeOrFrequentType.add(String.class);
		primaryOrMappedWrapTypeOrFrequentType.add(BigInteger.class);
		primaryOrMappedWrapTypeOrFrequentType.add(BigDecimal.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Date.class);
	}
	
	/**
	 * Fixed table from match key to invoker. It is written only during class initialisation and
	 * only read afterwards, so a plain HashMap is used.
	 */
	private final static Map<String, MapperInvoker> mapperInvokerMaps;
	/**
	 * Cache from method meta key to resolved invoker, so the key is parsed once per mapper method.
	 * It is concurrent because getBy both reads and writes it.
	 */
	private final static Map<String, MapperInvoker> cachedmapperInvokerMaps;

	static {
		mapperInvokerMaps = new HashMap<>();
		cachedmapperInvokerMaps = new ConcurrentHashMap<>();
		
		//insert
		String insertKey = "INSERT.";
		// Non-query keys end in a bare dot, exactly matching the strings parseMatchKey returns for
		// those SQL types.
		mapperInvokerMaps.put(insertKey, maybeProxyed(new InsertMapperInvoker()));
		
		//delete
		String deleteKey = "DELETE.";
		mapperInvokerMaps.put(deleteKey, maybeProxyed(new DeleteMapperInvoker()));
		
		//update
		String updateKey = "UPDATE.";
		mapperInvokerMaps.put(updateKey, maybeProxyed(new UpdateMapperInvoker()));

		//execute
		String executeKey = "EXECUTE.";
		mapperInvokerMaps.put(executeKey, maybeProxyed(new ExecuteMapperInvoker()));
			
		//query list bean
		String queryListBeanKey = "QUERY.LIST.BEAN";
		mapperInvokerMaps.put(queryListBeanKey, maybeProxyed(new BeanListMapperInvoker()));

		//query list record
		String queryListRecordKey = "QUERY.LIST.RECORD";
		mapperInvokerMaps.put(queryListRecordKey, maybeProxyed(new RecordListMapperInvoker()));
		
		//query list obj
		String queryListObjKey = "QUERY.LIST.OBJ";
		mapperInvokerMaps.put(queryListObjKey, maybeProxyed(new ObjectListMapperInvoker()));
	
		//query page bean
		String queryPageBeanKey = "QUERY.PAGE.BEAN";
		mapperInvokerMaps.put(queryPageBeanKey, maybeProxyed(new BeanPageMapperInvoker()));

		//query page record
		String queryPageRecordKey = "QUERY.PAGE.RECORD";
		mapperInvokerMaps.put(queryPageRecordKey, maybeProxyed(new RecordPageMapperInvoker()));
		
		//query one bean
		String queryOneBeanKey = "QUERY.ONE.BEAN";
		mapperInvokerMaps.put(queryOneBeanKey, maybeProxyed(new BeanQueryOneMapperInvoker()));

		//query one record
		String queryOneRecordKey = "QUERY.ONE.RECORD";
		mapperInvokerMaps.put(queryOneRecordKey, maybeProxyed(new RecordQueryOneMapperInvoker()));
		
		//query one obj
		String queryOneObjKey = "QUERY.ONE.OBJ";
		mapperInvokerMaps.put(queryOneObjKey, maybeProxyed(new ObjectQueryOneMapperInvoker()));
		
	}
	
	/**
	 * Wraps the invoker only if an interceptor is configured when this class is first loaded; an
	 * interceptor registered later is not applied to these invokers.
	 */
	private static MapperInvoker maybeProxyed(MapperInvoker mapperInvoker) {
		return OrmConfigHolder.hasMapperInterceptor()? MapperInvokerProxy.create(mapperInvoker): mapperInvoker;
	}

	/**
	 * Check-then-put is not atomic. Two threads that miss at once both resolve the same invoker
	 * from the fixed table, so the second put only stores the same value again.
	 */
	public static MapperInvoker getBy(MapperMethodMetadata methodMetadata) {

		String metaKey = methodMetadata.getMetaKey();

		if (cachedmapperInvokerMaps.containsKey(metaKey))
			return cachedmapperInvokerMaps.get(metaKey);

		String mapperInvokerKey = parseMatchKey(methodMetadata);
		
		MapperInvoker mapperInvoker = mapperInvokerMaps.get(mapperInvokerKey);
		
		// A "NONE" key or any key missing from the table ends here. Failures are not cached, so
		// each call for such a method throws again.
		if(mapperInvoker == null) {
			throw new HORMException("no suitable mapper invoker");
		}

		cachedmapperInvokerMaps.put(metaKey, mapperInvoker);

		return mapperInvoker;

	}

	/**
	 * Example: a select declared as List<User> has returnType List and element type User. User is
	 * not in the value set and is not Record, so the key is "QUERY.LIST.BEAN". A select returning
	 * Integer gives "QUERY.ONE.OBJ".
	 */
	private static String parseMatchKey(MapperMethodMetadata methodMetadata) {

		// Slot 1 of the namespace tuple holds the parsed SqlItem; the invokers read the datasource
		// name from slot 2 of the same lookup.
		Tuple t = NamespaceContainer.getMapper(methodMetadata.getMapperInterface(), methodMetadata.getMethodName());

		SqlItem sqlItem = (SqlItem) t.getObject(1);

		final Class<?> returnType = methodMetadata.getReturnType();
		final Class<?> truelyReturnType = methodMetadata.getTruelyReturnType();

		// select
		if (isQuery(sqlItem)) {
			StringBuilder sb = new StringBuilder();
	
			sb.append("QUERY.");
	
			// Only an exact List.class match counts. A method declared to return ArrayList or
			// Collection falls to the ONE branch and is tested by its declared type.
			if (returnType == List.class) {
	
				sb.append("LIST.");
	
				if (!isPrimaryOrMappedWrapTypeOrFrequentType(truelyReturnType)
						&& !isRecordForTruelyReturnType(truelyReturnType)) {
					sb.append("BEAN");
					return sb.toString();
				}
	
				if (isRecordForTruelyReturnType(truelyReturnType)) {
					sb.append("RECORD");
					return sb.toString();
				}
	
				if (isPrimaryOrMappedWrapTypeOrFrequentType(truelyReturnType)) {
					sb.append("OBJ");
					return sb.toString();
				}
			}
	
			// Pages have no OBJ variant: any element type other than Record resolves to
			// "QUERY.PAGE.BEAN", including Integer or String.
			if (returnType == Page.class) {
				sb.append("PAGE.");
	
				if (isRecordForTruelyReturnType(truelyReturnType)) {
					sb.append("RECORD");
					return sb.toString();
				}
	
				if (!isRecordForTruelyReturnType(truelyReturnType)) {
					sb.append("BEAN");
					return sb.toString();
				}
			}
	
			// Single-row queries are classified by the declared return type itself, not by the
			// element type.
			if(!(returnType == List.class || returnType == Page.class)) {
				sb.append("ONE.");
	
				if (!isPrimaryOrMappedWrapTypeOrFrequentType(returnType)
						&& !isRecordForTruelyReturnType(returnType)) {
					sb.append("BEAN");
					return sb.toString();
				}
	
				if (isRecordForTruelyReturnType(returnType)) {
					sb.append("RECORD");
					return sb.toString();
				}
	
				if (isPrimaryOrMappedWrapTypeOrFrequentType(returnType)) {
					sb.append("OBJ");
					return sb.toString();
				}
			}
		}
			
		if(isUpdate(sqlItem)) {
			return "UPDATE.";
		}
		if(isExecute(sqlItem)) {
			return "EXECUTE.";
		}
		if(isInsert(sqlItem)) {
			return "INSERT.";
		}
		if(isDelete(sqlItem)) {
			return "DELETE.";
		}

		// "NONE" has no entry in the table, so getBy rejects it with a HORMException.
		return "NONE";
	}

	private static boolean isRecordForTruelyReturnType(Class<?> truelyReturnType) {
		return truelyReturnType == Record.class;
	}

	private static boolean isPrimaryOrMappedWrapTypeOrFrequentType(Class<?> truelyReturnType) {
		return primaryOrMappedWrapTypeOrFrequentType.contains(truelyReturnType);
	}

	private static boolean isQuery(SqlItem sqlItem) {
		return SqlType.select == sqlItem.getSqlType();
	}
	
	private static boolean isInsert(SqlItem sqlItem) {
		return SqlType.insert == sqlItem.getSqlType();
	}

	private static boolean isUpdate(SqlItem sqlItem) {
		return SqlType.update == sqlItem.getSqlType();
	}
	
	private static boolean isExecute(SqlItem sqlItem) {
		return SqlType.execute == sqlItem.getSqlType();
	}
	
	private static boolean isDelete(SqlItem sqlItem) {
		return SqlType.delete == sqlItem.getSqlType();
	}
}
