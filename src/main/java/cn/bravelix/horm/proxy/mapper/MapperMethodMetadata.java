/*
 * Caches reflection data for each mapper interface method and turns call arguments into one named
 * parameter map plus paging values. The static get builds a key from the interface name and the
 * method's toString and looks it up in a ConcurrentHashMap. On a miss, setAndGet locks, checks
 * again, then builds and stores one instance. The constructor reads the return type, the first
 * generic type argument and the parameter annotations once. On each call, resove uses those
 * annotations to merge @Param values, Map arguments and @ParamBean beans into one map, and returns
 * it in a Tuple with the page number and page size.
 */
package cn.bravelix.horm.proxy.mapper;

import cn.bravelix.horm.proxy.annotation.PageNumber;
import cn.bravelix.horm.proxy.annotation.PageSize;
import cn.bravelix.horm.proxy.annotation.Param;
import cn.bravelix.horm.proxy.annotation.ParamBean;
import cn.bravelix.horm.util.BeanUtil;
import cn.bravelix.horm.util.Pair;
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

public class MapperMethodMetadata {
    /**
     * Keyed by interface name, a dot, then the method's signature, so overloads differ, e.g.
     * "com.x.UserMapper.public abstract com.x.User com.x.UserMapper.findById(long)".
     */
    private static final Map<String, MapperMethodMetadata> cachedMethod = new ConcurrentHashMap<>();

    private final Class<?> mapperInterface;
    private final Method method;
    /**
     * One row per declared parameter, in declaration order; resove looks only at index 0 of each
     * row.
     */
    private Annotation[][] parameterAnnotations;
    private Class<?> truelyReturnType;
    private Class<?> returnType;
    private String metaKey;

    private static String getMetaKey(final Class<?> mapperInterface, final Method method) {
        return mapperInterface.getName() + "." + method.toString();
    }

    /**
     * The cache is read without locking, and only a miss takes the lock, so calls after the first
     * cost one map lookup.
     */
    public static MapperMethodMetadata get(final Class<?> mapperInterface, final Method method) {
        String key = getMetaKey(mapperInterface, method);
        MapperMethodMetadata methodMetadata = get(key);
        if (methodMetadata == null) {
            methodMetadata = setAndGet(key, mapperInterface, method);
        }
        return methodMetadata;
    }

    private static MapperMethodMetadata get(final String key) {
        return cachedMethod.get(key);
    }

    private static MapperMethodMetadata setAndGet(final String key, final Class<?> mapperInterface, final Method method) {
        // Interning maps equal key strings to one object, so threads building the same key queue
        // on one monitor while other keys proceed. The second get inside the lock returns an entry
        // a racing thread already stored, so each key keeps exactly one instance.
        synchronized (key.intern()) {
            MapperMethodMetadata methodMetadata = get(key);
            if (methodMetadata != null) {
                return methodMetadata;
            }
            methodMetadata = new MapperMethodMetadata(mapperInterface, method);
            cachedMethod.put(key, methodMetadata);
            return methodMetadata;
        }
    }

    public MapperMethodMetadata(final Class<?> mapperInterface, final Method method) {
        this.mapperInterface = mapperInterface;
        this.method = method;
        readMetadata();
    }

    private void readMetadata() {
        // Each value is read once at construction; metaKey uses the same formula as the cache key,
        // so it equals the key this instance is stored under.
        this.returnType = readReturnType();
        this.truelyReturnType = readTruelyReturnType();
        this.parameterAnnotations = readParameterAnnotations();
        this.metaKey = getMetaKey(mapperInterface, method);
    }

    private Class<?> readReturnType() {
        return method.getReturnType();
    }

    private Annotation[][] readParameterAnnotations() {
        return method.getParameterAnnotations();
    }

    /**
     * 解析
     */
    public Tuple resove(final Object[] args) {
        // Zero here means no page was given; resove returns these as Tuple indexes 1 and 2.
        Integer pageNumber = 0;
        Integer pageSize = 0;

        List<Pair> paramList = new ArrayList<>();
        List<Map<String, Object>> mapList = new ArrayList<>();
        List<Object> beanList = new ArrayList<>();

        // The loop follows the declared parameters, so args needs an entry at every index; a
        // shorter array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameterAnnotations.length; i++) {
            Annotation[] ats = parameterAnnotations[i];
            if (ats != null && ats.length > 0) {
                // Only the first annotation decides the role, so a parameter whose first
                // annotation is of another type gets none of these four roles.
                if (ats[0].annotationType() == PageNumber.class) {
                    // A null argument leaves pageNumber null, which the fallback below treats like
                    // a missing page number.
                    pageNumber = (Integer) args[i];
                }
                if (ats[0].annotationType() == PageSize.class) {
                    pageSize = (Integer) args[i];
                }
                if (ats[0].annotationType() == Param.class) {
                    paramList.add(Pair.apply(ats[0], args[i]));
                }
                if (ats[0].annotationType() == ParamBean.class) {
                    beanList.add(args[i]);
                }
            }
            // This check ignores annotations, so any Map argument, annotated or not, has its
            // entries merged.
            if (args[i] != null && Map.class.isAssignableFrom(args[i].getClass())) {
                mapList.add((Map) args[i]);
            }
        }
        // Merge order is @Param values, then Map entries, then bean properties, and a later put
        // overwrites an earlier one; e.g. @Param("id") = 1 and a Map {id=2} leave id = 2.
        Map<String, Object> ps = new HashMap<>();
        paramList.forEach(p -> {
            Param param = (Param) p.getObject(0);
            ps.put(param.value(), p.getObject(1));
        });
        mapList.forEach(ps::putAll);
        beanList.forEach(bean -> {
            ps.putAll(BeanUtil.bean2map(bean));
        });
        // When no page number of 1 or more was passed, both values come from the merged map,
        // replacing even an annotated page size. For example, map {pageNumber=3, pageSize=20}
        // gives 3 and 20, and a missing key gives 0. A non-Integer value there makes the cast
        // throw ClassCastException.
        if (pageNumber == null || pageNumber < 1) {
            pageNumber = Optional.ofNullable((Integer) ps.get("pageNumber")).orElse(0);
            pageSize = Optional.ofNullable((Integer) ps.get("pageSize")).orElse(0);
        }
        return Tuple.apply(ps, pageNumber, pageSize);
    }

    /**
     * The first type argument of a generic return is used, e.g. List<User> gives User. Non-generic
     * returns give Object. A generic argument gives its raw class, e.g. List<Map<String, Object>>
     * gives Map.
     */
    private Class<?> readTruelyReturnType() {
        Type genericReturnType = method.getGenericReturnType();
        if (genericReturnType instanceof ParameterizedType) {
            Type[] actualTypeArguments = ((ParameterizedType) genericReturnType).getActualTypeArguments();
            // Only index 0 is read, so Map<String, User> gives String. A type variable or wildcard
            // argument is not a Class, so the cast below would throw.
            Type first = actualTypeArguments[0];
            return (Class<?>) (first instanceof ParameterizedType ? ((ParameterizedType) first).getRawType() : first);
        }
        return Object.class;
    }

    public Class<?> getTruelyReturnType() {
        return truelyReturnType;
    }

    public Class<?> getMapperInterface() {
        return mapperInterface;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return method.getName();
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public String getMetaKey() {
        return metaKey;
    }

    /**
     * This changes only the field; the cache entry stays under the key computed in get.
     */
    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

}
