package com.ai.ipu.sql.mgmt.repo;

import java.util.List;

/**
 * SQL信息的查找
 */
public interface ISqlRepositoryFinder {

    /**
     * 按命名空间和SQL逻辑名查找SQL，找不到时返回null
     */
    SqlRepository findSqlRepository(String namespace, String name) throws Exception;

    /**
     * 加载全部SQL
     */
    List<SqlRepository> loadSqlRepository() throws Exception;
}
