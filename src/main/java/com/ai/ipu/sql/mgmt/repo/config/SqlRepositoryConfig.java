/*
 * Parses one SQL file with MyBatis XPathParser. Each sql element under sqls becomes a small map of
 * name and text, keyed by that name and kept in document order.
 */
package com.ai.ipu.sql.mgmt.repo.config;

import com.ai.ipu.sql.mgmt.repo.SqlRepositoryWithFileFinder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;

/**
 * 解析一个SQL文件：根节点sqls下的每个sql节点，name属性为SQL逻辑名，文本为SQL内容
 */
public class SqlRepositoryConfig {
    /**
     * LinkedHashMap keeps file order. A repeated name keeps its first position but takes the later
     * element's text.
     */
    private Map<String, Map<String, String>> sqlRepositories = new LinkedHashMap<>();

    public SqlRepositoryConfig(InputStream inputStream) {
        for (XNode sqlNode : new XPathParser(inputStream).evalNodes("/sqls/sql")) {
            Map<String, String> sqlRepository = new HashMap<>();
            // A missing name attribute gives null, which then becomes both the stored name and the
            // map key.
            String name = sqlNode.getStringAttribute("name");
            sqlRepository.put("name", name);
            // getTextContent returns the element's whole text, including any whitespace around the
            // SQL. It is stored under the key the file finder defines.
            sqlRepository.put(SqlRepositoryWithFileFinder.KEY_SQL, sqlNode.getNode().getTextContent());
            sqlRepositories.put(name, sqlRepository);
        }
    }

    /**
     * SQL逻辑名到SQL信息(name及sql_content)的映射
     */
    public Map<String, Map<String, String>> getSqlRepositories() {
        return sqlRepositories;
    }
}
