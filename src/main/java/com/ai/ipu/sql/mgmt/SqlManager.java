/*
 * Holds two process-wide caches. The first is a concurrent map of MappedStatement objects by key.
 * The second maps statement ID to SqlRepository and is built once, on first request, from
 * everything SqlRepositoryWithFileFinder loads.
 */
package com.ai.ipu.sql.mgmt;

import com.ai.ipu.sql.mgmt.repo.SqlRepository;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryWithFileFinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.MappedStatement;

/**
 * SQL管理的缓存：生成的映射语句，以及文件模式加载的SQL
 */
public class SqlManager {
    private static final Map<String, MappedStatement> mappedStatementCache = new ConcurrentHashMap<>();
    /**
     * Null until the first getSqlRepositoryCache call. It is read and written only inside that
     * synchronized method.
     */
    private static Map<String, SqlRepository> sqlRepositoryCache;

    public static Map<String, MappedStatement> getMappedStatementCache() {
        return mappedStatementCache;
    }

    /**
     * 映射语句ID到SQL信息的缓存，首次使用时从SQL文件加载
     */
    public static synchronized Map<String, SqlRepository> getSqlRepositoryCache() throws Exception {
        if (null == sqlRepositoryCache) {
            Map<String, SqlRepository> cache = new ConcurrentHashMap<>();
            for (SqlRepository sqlRepository : new SqlRepositoryWithFileFinder().loadSqlRepository()) {
                // Entries sharing a statement ID overwrite each other, so the last one loaded
                // wins.
                cache.put(sqlRepository.getStatementId(), sqlRepository);
            }
            // Assigned only after the whole load succeeds. If loadSqlRepository throws, the field
            // stays null and the next call tries again.
            sqlRepositoryCache = cache;
        }
        return sqlRepositoryCache;
    }
}
