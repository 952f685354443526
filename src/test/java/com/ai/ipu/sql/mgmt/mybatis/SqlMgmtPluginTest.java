/*
 * Every test uses one shared factory, built once from the example setup with a MyBatis XML mapper
 * added on top. Each test opens its own session and inserts the rows it needs, so tests do not
 * depend on one another. The tests cover file and table lookup, the error for unknown SQL,
 * ordinary mapper statements, a result type set for the thread, and generated keys.
 */
package com.ai.ipu.sql.mgmt.mybatis;

import static com.ai.ipu.sql.mgmt.example.SqlMgmtExample.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.sql.mgmt.example.SqlMgmtExample;
import com.ai.ipu.sql.mgmt.util.MybatisUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 经注册了SqlMgmtPlugin的会话工厂执行；每个测试的会话不提交，数据随关闭回滚
 */
public class SqlMgmtPluginTest {
    private static SqlSessionFactory factory;

    @BeforeClass
    public static void createSqlSessionFactory() throws Exception {
        // The two missing IDs are registered so that MyBatis accepts them. Their failure then
        // comes from the SQL lookup, not from an unknown statement.
        factory = SqlMgmtExample.createSqlSessionFactory("demo.user#insert", "demo.user#selectByAge",
                "demo.user#insertWithKey", "demo.user#selectNames", "demo.user#selectWithMap", "demo.user#selectText", "demo.user#missing",
                "demo.user@selectByName", "demo.user@missing");
        Configuration configuration = factory.getConfiguration();
        // Parsing mapper/user.xml into the same Configuration adds ordinary statements, such as
        // demo.user.countUsers, that are not in the list above.
        new XMLMapperBuilder(Resources.getResourceAsStream("mapper/user.xml"), configuration, "mapper/user.xml",
                configuration.getSqlFragments()).parse();
    }

    @Test
    public void fileModeInsertsThenSelectsWithParams() {
        try (SqlSession session = factory.openSession()) {
            insertTomAndAnn(session);
            List<Map<String, Object>> rows = session.selectList("demo.user#selectByAge", Collections.singletonMap("maxAge", 30));
            assertEquals(1, rows.size());
            // H2 returns unquoted column labels in upper case, so the map keys are NAME and AGE.
            assertEquals("Tom", rows.get(0).get("NAME"));
            // The INT column comes back as an Integer, and assertEquals compares it with 20 boxed
            // to an Integer.
            assertEquals(20, rows.get(0).get("AGE"));
            // Checks that the non-ASCII text of selectText comes through file loading intact.
            assertEquals("名字", session.<Map<String, Object>>selectOne("demo.user#selectText").get("TEXT"));
        }
    }

    @Test
    public void dbModeRunsSqlStoredInTable() {
        try (SqlSession session = factory.openSession()) {
            insertTomAndAnn(session);
            List<Map<String, Object>> rows = session.selectList("demo.user@selectByName", Collections.singletonMap("name", "Ann"));
            assertEquals(1, rows.size());
            assertEquals(35, rows.get(0).get("AGE"));
        }
    }

    @Test
    public void unknownSqlFailsWithErrorCode() {
        // Both the file mode (#) and the database mode (@) must report the same error code,
        // followed by the namespace and the logical name.
        for (String id : Arrays.asList("demo.user#missing", "demo.user@missing")) {
            try (SqlSession session = factory.openSession()) {
                session.selectList(id);
                // Reached only if no exception was thrown. The AssertionError from fail is not a
                // PersistenceException, so the catch below does not swallow it.
                fail(id);
            } catch (PersistenceException e) {
                // MyBatis wraps the exception thrown during the query in a PersistenceException
                // whose message includes the cause. The expected text has the code, a space and
                // Arrays.toString of the params, as the stub's errorCode builds it.
                assertTrue(e.getMessage(), e.getMessage().contains("SQL_MGMT_001 [demo.user, missing]"));
            }
        }
    }

    @Test
    public void idWithoutMarkRunsItsOwnSql() {
        try (SqlSession session = factory.openSession()) {
            insertTomAndAnn(session);
            // countUsers has no # or @ mark and runs the SQL from mapper/user.xml. The 2 counts
            // Tom and Ann, which are visible within this uncommitted session.
            assertEquals(Integer.valueOf(2), session.selectOne("demo.user.countUsers"));
        }
    }

    @Test
    public void resultTypeSetForThreadAndResultMapOfNamespaceShapeRows() {
        try (SqlSession session = factory.openSession()) {
            insertTomAndAnn(session);
            assertEquals("Tom", session.<Map<String, Object>>selectList("demo.user#selectNames").get(0).get("NAME"));
            // Clears the session's local cache so the repeated selectNames actually runs again
            // instead of returning the cached maps.
            session.clearCache();
            // With String set for this thread, the next query returns plain names such as Tom and
            // Ann instead of maps.
            MybatisUtil.setResultType(String.class);
            assertEquals(Arrays.asList("Tom", "Ann"), session.selectList("demo.user#selectNames"));
            session.clearCache();
            // Without setting the type again, this run returns maps once more, so the test expects
            // the thread-set type to affect only one query.
            assertEquals("Tom", session.<Map<String, Object>>selectList("demo.user#selectNames").get(0).get("NAME"));
            List<Map<String, Object>> rows = session.selectList("demo.user#selectWithMap");
            // The key userName instead of NAME shows that the rows were shaped by a result map
            // from the mapper namespace.
            assertEquals("Tom", rows.get(0).get("userName"));
        }
    }

    @Test
    public void generatedKeyGoesIntoParams() {
        try (SqlSession session = factory.openSession()) {
            Map<String, Object> user = user("Bob", 40);
            session.insert("demo.user#insertWithKey", user);
            // The generated key is expected in the same map object that was passed as the
            // parameter.
            assertNotNull(user.get("id"));
        }
    }

    /**
     * Tom is 20 and Ann is 35. The tests depend on these values, for example maxAge 30 keeping
     * only Tom.
     */
    private static void insertTomAndAnn(SqlSession session) {
        session.insert("demo.user#insert", user("Tom", 20));
        session.insert("demo.user#insert", user("Ann", 35));
    }
}
