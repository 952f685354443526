/*
 * Copies map entries onto bean properties through MyBatis MetaObject, matching each key to a
 * property name.
 */
package com.ai.ipu.sql.mgmt.util;

import java.util.Map;

import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

/**
 * JavaBean工具
 */
public class JavaBeanUtil {

    /**
     * 以Map中的同名项设置bean的属性，不区分大小写，下划线名对应驼峰名(sql_content -> sqlContent)
     */
    public static void populate(Object bean, Map<String, ?> properties) {
        MetaObject metaObject = SystemMetaObject.forObject(bean);
        for (Map.Entry<String, ?> entry : properties.entrySet()) {
            // A key that matches no property gives null here, and the entry is then skipped
            // instead of failing.
            String property = metaObject.findProperty(entry.getKey(), true);
            if (null != property) {
                metaObject.setValue(property, entry.getValue());
            }
        }
    }
}
