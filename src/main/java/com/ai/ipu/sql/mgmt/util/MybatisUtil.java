/*
 * Keeps a per-thread result type that callers set, read and clear.
 */
package com.ai.ipu.sql.mgmt.util;

/**
 * MyBatis工具：为当前线程动态指定下一条受管映射语句的返回类型
 */
public class MybatisUtil {
    private static final ThreadLocal<Class<?>> resultType = new ThreadLocal<>();

    public static void setResultType(Class<?> type) {
        resultType.set(type);
    }

    public static Class<?> takeResultType() {
        // Only reads the value, which stays set until removeResultType is called. Returns null if
        // nothing was set on this thread.
        return resultType.get();
    }

    public static void removeResultType() {
        resultType.remove();
    }
}
