/*
 * Chooses which command invoker runs an annotated method and caches that choice per method. A
 * fixed table, built once when the class initializes, maps string keys such as QUERY.LIST.BEAN to
 * eleven shared invoker instances. Each is wrapped by CommandInvokerProxy if command interceptors
 * are configured at that moment. getBy looks up the method's metaKey in a concurrent cache. On a
 * miss, parseMatchKey derives a key from the resource type, the declared return type and the
 * element type, and the matched invoker is cached.
 */
package cn.bravelix.horm.proxy.command.invoker;

import cn.bravelix.horm.config.OrmConfigHolder;
import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.proxy.command.CommandMethodMetadata;
import cn.bravelix.horm.proxy.command.annotation.Resource;
import cn.bravelix.horm.proxy.command.annotation.ResourceType;
import cn.bravelix.horm.proxy.command.interceptor.CommandInvokerProxy;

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
 * With no constants, the enum cannot be instantiated and serves only as a holder for static state
 * and methods.
 */
public enum CommandInvokerManager {
    ;

    /**
     * Scalar result types routed to the OBJ invokers: eight primitives, their eight wrappers,
     * String, BigInteger, BigDecimal and java.util.Date. Matching is by exact Class, so subclasses
     * such as java.sql.Timestamp do not match.
     */
    private static final Set<Class<?>> primaryOrMappedWrapTypeOrFrequentType = new HashSet<>(8);

    static {
        // boolean, java.lang.Boolean
        primaryOrMappedWrapTypeOrFrequentType.add(Boolean.class);
        primaryOrMappedWrapTypeOrFrequentType.add(boolean.class);
        // byte, java.lang.Byte
        primaryOrMappedWrapTypeOrFrequentType.add(Byte.class);
        primaryOrMappedWrapTypeOrFrequentType.add(byte.class);
        // char, java.lang.Character
        primaryOrMappedWrapTypeOrFrequentType.add(Character.class);
        primaryOrMappedWrapTypeOrFrequentType.add(char.class);
        // short, java.lang.Short
        primaryOrMappedWrapTypeOrFrequentType.add(Short.class);
        primaryOrMappedWrapTypeOrFrequentType.add(short.class);
        // int, java.lang.Integer
        primaryOrMappedWrapTypeOrFrequentType.add(Integer.class);
        primaryOrMappedWrapTypeOrFrequentType.add(int.class);
        // long, java.lang.Long
        primaryOrMappedWrapTypeOrFrequentType.add(Long.class);
        primaryOrMappedWrapTypeOrFrequentType.add(long.class);
        // float, java.lang.Float
        primaryOrMappedWrapTypeOrFrequentType.add(Float.class);
        primaryOrMappedWrapTypeOrFrequentType.add(float.class);
        // double, java.lang.Double
        primaryOrMappedWrapTypeOrFrequentType.add(Double.class);
        primaryOrMappedWrapTypeOrFrequentType.add(double.class);
        // java.lang.String
        primaryOrMappedWrapTypeOrFrequentType.add(String.class);
        // BigInteger, BigDecimal
        primaryOrMappedWrapTypeOrFrequentType.add(BigInteger.class);
        primaryOrMappedWrapTypeOrFrequentType.add(BigDecimal.class);
        // java.util.Date
        primaryOrMappedWrapTypeOrFrequentType.add(Date.class);
    }

    /**
     * Routing table that is written only in the static block below and only read afterwards. Its
     * keys must match, character for character, the strings that parseMatchKey returns.
     */
    private static final Map<String, CommandInvoker> commandInvokerMaps = new HashMap<String, CommandInvoker>();
    /**
     * Per-method cache from metaKey to the chosen invoker, filled lazily by getBy. It is a
     * ConcurrentHashMap so getBy can read and insert from several threads at once.
     */
    private static final Map<String, CommandInvoker> cachedCommandInvokerMaps = new ConcurrentHashMap<String,
            CommandInvoker>();

    static {
        // update
        String updateKey = "UPDATE.";
        // The static blocks run in textual order, and maybeProxyed is called here, so the
        // interceptor setting is read once at class initialization. Interceptors configured later
        // never wrap these instances. Non-query keys end with a dot.
        commandInvokerMaps.put(updateKey, maybeProxyed(new UpdateCommandInvoker()));
        // insert
        String insertKey = "INSERT.";
        commandInvokerMaps.put(insertKey, maybeProxyed(new InsertCommandInvoker()));
        // execute
        String executeKey = "EXECUTE.";
        commandInvokerMaps.put(executeKey, maybeProxyed(new ExecuteCommandInvoker()));
        // query list
        String queryListBeanKey = "QUERY.LIST.BEAN";
        // Query keys combine the result shape (LIST, PAGE, ONE) with the element kind (BEAN,
        // RECORD, OBJ). PAGE has no OBJ entry because parseMatchKey never builds that key.
        commandInvokerMaps.put(queryListBeanKey, maybeProxyed(new BeanListCommandInvoker()));
        String queryListRecordKey = "QUERY.LIST.RECORD";
        commandInvokerMaps.put(queryListRecordKey, maybeProxyed(new RecordListCommandInvoker()));
        String queryListObjKey = "QUERY.LIST.OBJ";
        commandInvokerMaps.put(queryListObjKey, maybeProxyed(new ObjectListCommandInvoker()));
        // query page
        String queryPageBeanKey = "QUERY.PAGE.BEAN";
        commandInvokerMaps.put(queryPageBeanKey, maybeProxyed(new BeanPageCommandInvoker()));
        String queryPageRecordKey = "QUERY.PAGE.RECORD";
        commandInvokerMaps.put(queryPageRecordKey, maybeProxyed(new RecordPageCommandInvoker()));
        // query one
        String queryOneBeanKey = "QUERY.ONE.BEAN";
        commandInvokerMaps.put(queryOneBeanKey, maybeProxyed(new BeanQueryOneCommandInvoker()));
        String queryOneRecordKey = "QUERY.ONE.RECORD";
        commandInvokerMaps.put(queryOneRecordKey, maybeProxyed(new RecordQueryOneCommandInvoker()));
        String queryOneObjKey = "QUERY.ONE.OBJ";
        commandInvokerMaps.put(queryOneObjKey, maybeProxyed(new ObjectQueryOneCommandInvoker()));
    }

    private static CommandInvoker maybeProxyed(CommandInvoker commandInvoker) {
        return OrmConfigHolder.hasCommandInterceptor() ? CommandInvokerProxy.create(commandInvoker) : commandInvoker;
    }

    /**
     * Example: a QUERY method declared as List<Record> yields QUERY.LIST.RECORD and receives the
     * shared RecordListCommandInvoker, which is then cached under its metaKey.
     */
    public static CommandInvoker getBy(CommandMethodMetadata methodMetadata) {
        String metaKey = methodMetadata.getMetaKey();

        // containsKey and get are separate steps, but entries are never removed, so a key that is
        // present stays present. Two threads that miss at once both compute and store the same
        // shared instance.
        if (cachedCommandInvokerMaps.containsKey(metaKey)) {
            return cachedCommandInvokerMaps.get(metaKey);
        }

        String cmdInvokerKey = parseMatchKey(methodMetadata);
        CommandInvoker commandDirectInvoker = commandInvokerMaps.get(cmdInvokerKey);

        // A key that is absent from the table, such as NONE, throws. Nothing is cached in that
        // case, so every later call for that method throws again.
        if (commandDirectInvoker == null) {
            throw new HORMException("no suitable command invoker");
        }

        cachedCommandInvokerMaps.put(metaKey, commandDirectInvoker);
        return commandDirectInvoker;
    }

    /**
     * A QUERY resource always returns from inside its block, because each shape branch ends in
     * complementary cases. Only non-query types reach the UPDATE, EXECUTE and INSERT checks, which
     * ignore the return type.
     */
    private static String parseMatchKey(CommandMethodMetadata methodMetadata) {
        Resource resource = methodMetadata.getResource();
        Class<?> returnType = methodMetadata.getReturnType();
        Class<?> truelyReturnType = methodMetadata.getTruelyReturnType();

        if (isQuery(resource)) {
            StringBuilder sb = new StringBuilder();
            sb.append("QUERY.");

            // query list
            if (returnType == List.class) {
                // For a List, the element type truelyReturnType decides the kind: Record gives
                // RECORD, a member of the scalar set gives OBJ, and anything else gives BEAN. For
                // example, List<Long> yields QUERY.LIST.OBJ.
                sb.append("LIST.");

                if (isPrimaryOrMappedWrapTypeOrFrequentType(truelyReturnType) || isRecordForTruelyReturnType(truelyReturnType)) {
                    // return list<T>
                    if (isRecordForTruelyReturnType(truelyReturnType)) {
                        sb.append("RECORD");
                        return sb.toString();
                    }
                    if (isPrimaryOrMappedWrapTypeOrFrequentType(truelyReturnType)) {
                        sb.append("OBJ");
                        return sb.toString();
                    }
                } else {
                    // return list<T[bean...]...>
                    sb.append("BEAN");
                    return sb.toString();
                }
            }

            // query page
            if (returnType == Page.class) {
                // Page supports only two kinds. Record gives PAGE.RECORD, and every other element
                // type, including scalars such as String, falls to PAGE.BEAN.
                sb.append("PAGE.");
                // only support page<bean>、page<record>
                if (isRecordForTruelyReturnType(truelyReturnType)) {
                    // return Page<record>
                    sb.append("RECORD");
                    return sb.toString();
                } else if (!isRecordForTruelyReturnType(truelyReturnType)) {
                    // return Page<bean>
                    sb.append("BEAN");
                    return sb.toString();
                }
            }

            // query one
            if (!(returnType == List.class || returnType == Page.class)) {
                // Any other return type is a single row, classified by the declared returnType
                // itself rather than by truelyReturnType. For example, int gives ONE.OBJ, Record
                // gives ONE.RECORD, and a user class gives ONE.BEAN.
                sb.append("ONE.");
                if (isPrimaryOrMappedWrapTypeOrFrequentType(returnType) || isRecordForTruelyReturnType(returnType)) {
                    if (isRecordForTruelyReturnType(returnType)) {
                        sb.append("RECORD");
                        return sb.toString();
                    }
                    if (isPrimaryOrMappedWrapTypeOrFrequentType(returnType)) {
                        sb.append("OBJ");
                        return sb.toString();
                    }
                } else {
                    // return bean
                    sb.append("BEAN");
                    return sb.toString();
                }
            }

        }

        // for update
        if (isUpdate(resource)) {
            return "UPDATE.";
        }

        // for execute
        if (isExecute(resource)) {
            return "EXECUTE.";
        }

        // for insert
        if (isInsert(resource)) {
            return "INSERT.";
        }

        return "NONE";
    }

    /**
     * This is an exact identity comparison, so a subclass of Record is classified as a bean.
     */
    private static boolean isRecordForTruelyReturnType(Class<?> truelyReturnType) {
        return truelyReturnType == Record.class;
    }

    private static boolean isPrimaryOrMappedWrapTypeOrFrequentType(Class<?> truelyReturnType) {
        return primaryOrMappedWrapTypeOrFrequentType.contains(truelyReturnType);
    }

    private static boolean isQuery(Resource resource) {
        return ResourceType.QUERY == resource.resourceType();
    }

    private static boolean isInsert(Resource resource) {
        return ResourceType.INSERT == resource.resourceType();
    }

    private static boolean isUpdate(Resource resource) {
        return ResourceType.UPDATE == resource.resourceType();
    }

    private static boolean isExecute(Resource resource) {
        return ResourceType.EXECUTE == resource.resourceType();
    }
}
