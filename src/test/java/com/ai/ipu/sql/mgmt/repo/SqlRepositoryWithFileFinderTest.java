/*
 * Builds a temporary jar holding a copy of the Point class and two SQL files. It loads Point from
 * that jar through an isolated class loader and registers it with addPoint. It then loads all
 * file-mode SQL and checks that both files from the jar were read.
 */
package com.ai.ipu.sql.mgmt.repo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * 经addPoint登记的jar包中SQL文件的加载
 */
public class SqlRepositoryWithFileFinderTest {

    static class Point {
    }

    @Test
    public void addedJarIsScannedForItsOwnSqlFiles() throws Exception {
        File jar = File.createTempFile("sql-point", ".jar");
        jar.deleteOnExit();
        // The resource path of the nested class, for example
        // com/ai/ipu/sql/mgmt/repo/SqlRepositoryWithFileFinderTest$Point.class.
        String pointClass = Point.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(pointClass));
            // Copies the compiled bytes from the test output. Paths.get on that URI works only
            // while the class is a plain file, not an entry in a jar.
            out.write(Files.readAllBytes(Paths.get(Point.class.getClassLoader().getResource(pointClass).toURI())));
            // 与类路径上的sql/demo/user.xml同名，但内容不同；以及名称以sql结尾的子目录
            putSql(out, "sql/demo/user.xml", "count", "select count(*) from t_user");
            putSql(out, "sql/mysql/user.xml", "selectAll", "select * from t_user");
        }
        // With a null parent, the loader sees only the jar and the bootstrap classes. loadClass
        // must therefore define Point from the jar, and its code source is the temporary jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
            SqlRepositoryWithFileFinder.addPoint(loader.loadClass(Point.class.getName()));
        }
        Map<String, String> sqls = new HashMap<>();
        // Collected by statement ID, so a later entry with the same ID replaces an earlier one in
        // this map.
        for (SqlRepository sqlRepository : new SqlRepositoryWithFileFinder().loadSqlRepository()) {
            sqls.put(sqlRepository.getStatementId(), sqlRepository.getSqlContent());
        }
        // Expects the jar's text, which shows that the jar's sql/demo/user.xml was read as well as
        // the file of the same path on the class path.
        assertEquals("select count(*) from t_user", sqls.get("demo.user#count"));
        // The file under sql/mysql is expected under namespace mysql.user.
        assertEquals("select * from t_user", sqls.get("mysql.user#selectAll"));
    }

    private static void putSql(JarOutputStream out, String entry, String name, String sql) throws Exception {
        out.putNextEntry(new ZipEntry(entry));
        // Writes a single-statement file in the sqls/sql layout that SqlRepositoryConfig parses,
        // encoded as UTF-8.
        out.write(("<sqls><sql name=\"" + name + "\">" + sql + "</sql></sqls>").getBytes(StandardCharsets.UTF_8));
    }
}
