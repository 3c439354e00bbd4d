/*
 * Reads and caches the annotations and types that a command interface method needs, then turns
 * each call's arguments into a parameter map, page settings and a datasource name. The static get
 * builds an instance only on a cache miss. The constructor reads everything once through
 * readMetadata. resove runs on every invocation and returns a Tuple of parameters, page number,
 * page size and datasource.
 */
package cn.bravelix.horm.proxy.command;

import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.core.datasource.dynamic.DynamicDatasourceProvider;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.proxy.annotation.PageNumber;
import cn.bravelix.horm.proxy.annotation.PageSize;
import cn.bravelix.horm.proxy.annotation.Param;
import cn.bravelix.horm.proxy.annotation.ParamBean;
import cn.bravelix.horm.proxy.command.annotation.Command;
import cn.bravelix.horm.proxy.command.annotation.Datasource;
import cn.bravelix.horm.proxy.command.annotation.Resource;
import cn.bravelix.horm.util.BeanUtil;
import cn.bravelix.horm.util.Pair;
import cn.bravelix.horm.util.StrKit;
import cn.bravelix.horm.util.Tuple;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMethodMetadata {
	/**
	 * Shared by all threads and keyed by getMetaKey, so each interface and method pair maps to one
	 * instance.
	 */
	private static final Map<String, CommandMethodMetadata> cachedMethod = new ConcurrentHashMap<>();

	private static String getMetaKey(Class<?> commandInterface, Method method) {
		// Method.toString includes parameter types, so overloads get distinct keys, and the
		// interface name keeps an inherited method apart for each interface.
		return commandInterface.getName() + "." + method.toString();
	}

	public static CommandMethodMetadata get(Class<?> commandInterface, Method method) {
		String key = getMetaKey(commandInterface, method);
		CommandMethodMetadata methodMetadata = get(key);
		if (methodMetadata == null) {
			methodMetadata = setAndGet(key, commandInterface, method);
		}
		return methodMetadata;
	}

	private static CommandMethodMetadata get(String key) {
		return cachedMethod.get(key);
	}

	private static CommandMethodMetadata setAndGet(String key, Class<?> commandInterface, Method method) {
		// Locks on the interned key so that concurrent misses for one method share a monitor. The
		// second lookup inside the lock lets only the first thread build and cache the instance.
		synchronized (key.intern()) {
			CommandMethodMetadata methodMetadata = get(key);
			if (methodMetadata != null) {
				return methodMetadata;
			}
			methodMetadata = new CommandMethodMetadata(commandInterface, method);
			cachedMethod.put(key, methodMetadata);
			return methodMetadata;
		}
	}

	private final Class<?> commandInterface;
	private final Method method;
	private Command commandAnnotation;
	private Class<?> truelyReturnType;// 真实返回类型,如果没有则为Object
	private Annotation[][] parameterAnnotations;
	private Resource resource;
	private String truelyDatasource;// 最终的数据源
	private Class<?> returnType;// 返回的类型
	private boolean nativeSql = false;
	private String metaKey;

	public CommandMethodMetadata(Class<?> commandInterface, Method method) {
		this.commandInterface = commandInterface;
		this.method = method;
		this.readMetadata();
	}

	// 读取相关元数据
	private void readMetadata() {
		// Order matters: readTruelyDatasource reads commandAnnotation and resource, and the
		// nativeSql flag reads resource. The interface is expected to carry Command, because its
		// values are read without a null check.
		this.commandAnnotation = readCommandAnnotation();
		this.returnType = readReturnType();
		this.truelyReturnType = readTruelyReturnType();
		this.parameterAnnotations = readParameterAnnotations();
		this.resource = readAndCheckResource();
		this.truelyDatasource = readTruelyDatasource();
		// True when nativeSql has any non-whitespace text, whether or not sql is also set.
		this.nativeSql = resource.nativeSql() == null || resource.nativeSql().trim().isEmpty() ? false : true;
		this.metaKey = getMetaKey(this.commandInterface, this.method);
	}

	private Class<?> readReturnType() {
		return method.getReturnType();
	}

	private Command readCommandAnnotation() {
		return commandInterface.getAnnotation(Command.class);
	}

	private Annotation[][] readParameterAnnotations() {
		return method.getParameterAnnotations();
	}

	private Resource readAndCheckResource() {
		Resource resource = method.getAnnotation(Resource.class);
		// 资源不能为空
		if (resource == null) {
			throw new HORMException("sql resource is empty");
		}

		// 校验sql相关性，至少要有一个
		String sqlResource = resource.sql();
		String nativeSql = resource.nativeSql();
		boolean isSqlResourceNull = sqlResource == null || sqlResource.trim().isEmpty();
		boolean isNativeSqlNull = nativeSql == null || nativeSql.trim().isEmpty();
		if (isSqlResourceNull && isNativeSqlNull) {
			throw new HORMException("SQL资源和本地SQL不能都为空");
		}
		return resource;
	}

	/**
	 * 分析参数
	 * 
	 * @param args 参数列表
	 * @return Tuple
	 */
	public Tuple resove(Object[] args) {
		Integer pageNumber = 0;// 页码默认0
		Integer pageSize = 0;// 页码大小默认0

		// 准备参数列表集合
		List<Pair> paramList = new ArrayList<>();
		List<Map<String, Object>> mapList = new ArrayList<>();
		List<Object> beanList = new ArrayList<>();
		List<String> datasourceList = new ArrayList<>();

		// 转换参数列表为选项
		for (int i = 0; i < parameterAnnotations.length; i++) {
			Annotation[] ats = parameterAnnotations[i];
			if (ats != null && ats.length > 0) {
				// 检测分页参数
				if (ats[0].annotationType() == PageNumber.class) {
					// The cast fails if the argument is not an Integer. A null argument leaves
					// pageNumber null, which the fallback below treats like a value below 1.
					pageNumber = (Integer) args[i];
				}
				if (ats[0].annotationType() == PageSize.class) {
					pageSize = (Integer) args[i];
				}

				// 检测参数
				if (ats[0].annotationType() == Param.class) {
					paramList.add(Pair.apply(ats[0], args[i]));
				}
				if (ats[0].annotationType() == ParamBean.class) {
					beanList.add(args[i]);
				}

				// 检测动态数据源设置
				if (ats[0].annotationType() == Datasource.class) {
					Object dsObject = args[i];
					if (dsObject != null) {
						if (dsObject.getClass() != String.class) {
							throw new HORMException("数据源类型错误");
						} else {
							datasourceList.add(dsObject.toString());
						}
					}
				}
			}

			// 检查是否是map
			if (args[i] != null && Map.class.isAssignableFrom(args[i].getClass())) {
				mapList.add((Map) args[i]);
			}

		}

		// 计算数据源
		if (datasourceList.size() > 1) {
			throw new HORMException("不能配置多个数据源");
		}
		String datasource = null;
		if (!datasourceList.isEmpty()) {
			datasource = datasourceList.get(0);
		}
		if (datasource == null) {
			datasource = this.truelyDatasource;
		}

		// 计算参数
		Map<String, Object> ps = new HashMap<String, Object>();
		// Merge order sets precedence for equal keys: Param values first, then Map arguments, then
		// beans, with each later source overwriting. For example, Param("id") with 1 and a map
		// {id=2} give id=2.
		paramList.forEach(p -> {
			Param param = (Param) p.getObject(0);
			ps.put(param.value(), p.getObject(1));
		});
		mapList.forEach(ps::putAll);
		beanList.forEach(bean -> {
			ps.putAll(BeanUtil.bean2map(bean));
		});

		// 如果选项pageNumber小于1，则取参数的pageNumber和pageSize
		if (pageNumber == null || pageNumber < 1) {
			pageNumber = Optional.ofNullable((Integer) ps.get("pageNumber")).orElse(0);
			pageSize = Optional.ofNullable((Integer) ps.get("pageSize")).orElse(0);
		}

		// 检查动态数据源标识
		if (commandAnnotation.dynamic()) {
			datasource = DynamicDatasourceProvider.create().getDatasource();
		}

		return Tuple.apply(ps, pageNumber, pageSize, datasource);
	}

	private String readTruelyDatasource() {
		// The Resource datasource wins over the Command one, and a blank result falls back to the
		// default. Command "a" with Resource "" gives "a", and Command "a" with Resource "b" gives
		// "b".
		String commandDatasource = commandAnnotation.datasource().trim();
		String truelyDatasource = StrKit.isEmpty(commandDatasource)?null:commandDatasource;

		// 如果命令资源配置了datasource，则用资源的
		String datasource = resource.datasource().trim();
		if (!datasource.isEmpty()) {
			truelyDatasource = datasource;
		}

		// 如果没有，则使用默认的
		if (StrKit.isBlank(truelyDatasource)) {
			truelyDatasource = DynamicClient.DEFAULT_DATASOURCE_NAME;
		}
		return truelyDatasource;
	}

	/**
	 * For example, List<User> gives User, and List<Map<String, Object>> gives Map. Non-generic
	 * return types give Object.
	 */
	private Class<?> readTruelyReturnType() {
		// 如果是泛型则取第一个类型参数
		Type genericReturnType = method.getGenericReturnType();
		if (genericReturnType instanceof ParameterizedType) {
			Type[] actualTypeArguments = ((ParameterizedType) genericReturnType).getActualTypeArguments();
			Type first = actualTypeArguments[0];
			return (Class<?>) (first instanceof ParameterizedType ? ((ParameterizedType) first).getRawType() : first);
		}
		// 没有了为返回Object
		return Object.class;
	}

	public Class<?> getTruelyReturnType() {
		return this.truelyReturnType;
	}

	public Resource getResource() {
		return resource;
	}

	public Class<?> getCommandInterface() {
		return commandInterface;
	}

	public Command getCommandAnnotation() {
		return this.commandAnnotation;
	}

	public Method getMethod() {
		return method;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

	public boolean isNativeSql() {
		return nativeSql;
	}

	public String getMetaKey() {
		return metaKey;
	}

	/**
	 * Changes only this instance's key, while the entry in cachedMethod stays under the key it was
	 * stored with.
	 */
	public void setMetaKey(String metaKey) {
		this.metaKey = metaKey;
	}

	

}
