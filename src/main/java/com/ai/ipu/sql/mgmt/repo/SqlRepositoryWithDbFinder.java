/*
 * Reads managed SQL from a database table over plain JDBC, loading the connection settings from a
 * class path properties file on every query. Both finder methods go through query. It binds string
 * parameters, copies each row into a map keyed by column label, and fills a SqlRepository that it
 * marks as Db.
 */
package com.ai.ipu.sql.mgmt.repo;

import com.ai.ipu.sql.mgmt.util.JavaBeanUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.io.Resources;

/**
 * 数据库模式：从表sql_repository(namespace, name, sql_content)中查找SQL，
 * 连接信息取自类路径下的sql-mgmt.properties(jdbc.url, jdbc.username, jdbc.password)
 */
public class SqlRepositoryWithDbFinder implements ISqlRepositoryFinder {
    private static final String SETTINGS = "sql-mgmt.properties";
    private static final String QUERY = "select namespace, name, sql_content from sql_repository";

    @Override
    public SqlRepository findSqlRepository(String namespace, String name) throws Exception {
        List<SqlRepository> sqlRepositories = query(QUERY + " where namespace = ? and name = ?", namespace, name);
        // Only the first matching row is used, and an empty result gives null.
        return sqlRepositories.isEmpty() ? null : sqlRepositories.get(0);
    }

    @Override
    public List<SqlRepository> loadSqlRepository() throws Exception {
        return query(QUERY);
    }

    private List<SqlRepository> query(String sql, String... params) throws Exception {
        // The settings are reread and a new connection is opened on every call; nothing here is
        // pooled or kept between calls.
        Properties settings = new Properties();
        try (InputStream inputStream = Resources.getResourceAsStream(SETTINGS)) {
            // If sql-mgmt.properties is not on the class path, Resources throws an IOException
            // before any connection is tried.
            settings.load(inputStream);
        }
        List<SqlRepository> sqlRepositories = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(settings.getProperty("jdbc.url"),
                settings.getProperty("jdbc.username"), settings.getProperty("jdbc.password"));
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds the first ? (namespace) and
                // params[1] the second (name).
                statement.setString(i + 1, params[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    // Keys come from the column label rather than the column name, so a column
                    // alias would decide which property populate fills. For example, SQL_CONTENT
                    // reaches sqlContent.
                    row.put(metaData.getColumnLabel(i), resultSet.getString(i));
                }
                SqlRepository sqlRepository = new SqlRepository();
                JavaBeanUtil.populate(sqlRepository, row);
                // Set after populate, which fills only properties matching the selected columns.
                // It makes getStatementId join the parts with @.
                sqlRepository.setConfigType(SqlRepository.ConfigType.Db);
                sqlRepositories.add(sqlRepository);
            }
        }
        return sqlRepositories;
    }
}
