/*
 * Builds a MyBatis setup by hand on an in-memory H2 database. It registers SqlMgmtPlugin, adds
 * each managed ID as an empty placeholder statement, registers this class's location for SQL
 * files, and loads the schema and one table-stored SQL. main then runs file-mode IDs (marked #)
 * and a database-mode ID (marked @) through an ordinary SqlSession. The tests reuse
 * createSqlSessionFactory and user.
 */
package com.ai.ipu.sql.mgmt.example;

import com.ai.ipu.sql.mgmt.mybatis.SqlMgmtPlugin;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryWithFileFinder;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * 示例：在H2内存库中经SqlMgmtPlugin执行文件(sql/demo/user.xml)与数据库(表sql_repository)中管理的SQL
 */
public class SqlMgmtExample {

    public static void main(String[] args) throws Exception {
        // Every ID run below must be listed here, because MyBatis rejects statement IDs that are
        // not registered in the Configuration.
        SqlSessionFactory factory = createSqlSessionFactory("demo.user#insert", "demo.user#selectByAge", "demo.user@selectByName");
        // With autocommit on, both inserts are committed before the queries run.
        try (SqlSession session = factory.openSession(true)) {
            session.insert("demo.user#insert", user("Tom", 20));
            session.insert("demo.user#insert", user("Ann", 35));
            System.out.println("文件模式 demo.user#selectByAge: "
                    + session.selectList("demo.user#selectByAge", Collections.singletonMap("maxAge", 30)));
            System.out.println("数据库模式 demo.user@selectByName: "
                    + session.selectList("demo.user@selectByName", Collections.singletonMap("name", "Ann")));
        }
    }

    /**
     * 创建会话工厂：注册SqlMgmtPlugin，把受管的语句ID注册为空语句，登记本类所在目录的SQL文件，并建表、存入一条SQL
     */
    public static SqlSessionFactory createSqlSessionFactory(String... ids) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
        // closes. Every new connection from the unpooled source therefore sees the same tables.
        Configuration configuration = new Configuration(new Environment("demo", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:demo;DB_CLOSE_DELAY=-1", "sa", "")));
        configuration.addInterceptor(new SqlMgmtPlugin());
        for (String id : ids) {
            // The placeholder has an empty StaticSqlSource and an UNKNOWN command type. It lets
            // MyBatis accept the ID but holds no SQL of its own.
            configuration.addMappedStatement(new MappedStatement.Builder(configuration, id,
                    new StaticSqlSource(configuration, ""), SqlCommandType.UNKNOWN).build());
        }
        // Registers where this class was loaded from, so the SQL files kept there join file-mode
        // loading.
        SqlRepositoryWithFileFinder.addPoint(SqlMgmtExample.class);
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
        try (SqlSession session = factory.openSession(true)) {
            ScriptRunner scriptRunner = new ScriptRunner(session.getConnection());
            // A null log writer stops ScriptRunner from echoing each statement to standard output.
            scriptRunner.setLogWriter(null);
            // Runs before the script below, which inserts into sql_repository.
            scriptRunner.runScript(Resources.getResourceAsReader("sql_repository.sql"));
            // Stores selectByName under namespace demo.user. The database finder reads it back as
            // statement ID demo.user@selectByName. Autocommit makes the table and row visible to
            // later sessions.
            scriptRunner.runScript(new StringReader("create table t_user (id int auto_increment primary key, name varchar(32), age int);\n"
                    + "insert into sql_repository values ('demo.user', 'selectByName', 'select name, age from t_user where name = #{name}');"));
        }
        return factory;
    }

    /**
     * Returns a mutable HashMap, so a statement can write values back into it, as
     * generatedKeyGoesIntoParams checks for id.
     */
    public static Map<String, Object> user(String name, int age) {
        Map<String, Object> user = new HashMap<>();
        user.put("name", name);
        user.put("age", age);
        return user;
    }
}
