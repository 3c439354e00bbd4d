/*
 * Reflection helper that copies a bean's readable properties into a map.
 */
package cn.bravelix.horm.util;

import cn.bravelix.horm.exception.HORMException;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class BeanUtil {

    private BeanUtil() {
    }

    /**
     * The readable JavaBean properties of the bean, "class" aside, null values included.
     */
    public static Map<String, Object> bean2map(Object bean) {
        Map<String, Object> map = new HashMap<>();
        if (bean == null) {
            return map;
        }
        try {
            // Stopping the introspection at Object.class leaves out getClass, so no class entry
            // appears.
            BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                Method getter = pd.getReadMethod();
                if (getter != null) {
                    // setAccessible lets getters on non-public bean classes be called. Any
                    // failure, including a getter that throws, becomes one HORMException.
                    getter.setAccessible(true);
                    // Null results are kept, so the map holds an entry even for a property whose
                    // value is null.
                    map.put(pd.getName(), getter.invoke(bean));
                }
            }
        } catch (Exception e) {
            throw new HORMException("bean to map error", e);
        }
        return map;
    }
}
