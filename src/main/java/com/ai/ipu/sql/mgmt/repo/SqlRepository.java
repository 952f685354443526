/*
 * Bean for one managed SQL: its namespace, logical name and text, and whether it came from a file
 * or a table. These combine into the statement ID used as a cache key.
 */
package com.ai.ipu.sql.mgmt.repo;

/**
 * SQL信息：命名空间、SQL逻辑名、SQL内容及其配置方式
 */
public class SqlRepository {

    /**
     * SQL的配置方式：文件或数据库
     */
    public enum ConfigType {
        File, Db
    }

    private String namespace;
    private String name;
    private String sqlContent;
    private ConfigType configType;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSqlContent() {
        return sqlContent;
    }

    public void setSqlContent(String sqlContent) {
        this.sqlContent = sqlContent;
    }

    public void setConfigType(ConfigType configType) {
        this.configType = configType;
    }

    /**
     * 映射语句ID：文件模式为 命名空间#名称，数据库模式为 命名空间@名称
     */
    public String getStatementId() {
        // A null configType counts as File. For example, namespace demo.user and name insert give
        // demo.user#insert, and with Db they give demo.user@insert.
        return namespace + (ConfigType.Db == configType ? "@" : "#") + name;
    }
}
