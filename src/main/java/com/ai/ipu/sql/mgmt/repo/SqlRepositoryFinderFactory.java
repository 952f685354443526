/*
 * Picks a finder by config type: Db gives the database finder, and any other value, null included,
 * gives the file finder.
 */
package com.ai.ipu.sql.mgmt.repo;

/**
 * 按配置方式创建SQL查找器
 */
public class SqlRepositoryFinderFactory {

    public static ISqlRepositoryFinder createSqlRepositoryFinder(SqlRepository.ConfigType configType) {
        if (SqlRepository.ConfigType.Db == configType) {
            return new SqlRepositoryWithDbFinder();
        }
        return new SqlRepositoryWithFileFinder();
    }
}
