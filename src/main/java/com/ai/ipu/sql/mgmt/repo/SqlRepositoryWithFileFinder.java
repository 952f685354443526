/*
 * Loads SQL definitions from XML files under a sql directory, either inside jar files or in a
 * local directory, and answers lookups from SqlManager's repository cache keyed "namespace#name".
 * loadSqlRepository scans every path registered through addPoint, then the location of this class,
 * routing each path to a jar walk or a file walk. Both walks derive a namespace from the file path
 * and hand the stream to inputStreamDo, which appends the entries to the instance list. The scan
 * state (jarFile, sqlRootPath, sqlRepositoryList) lives in instance fields that each load
 * rewrites.
 */
package com.ai.ipu.sql.mgmt.repo;

import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.IFileOperation;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.file.jar.IJarOperation;
import com.ai.ipu.basic.file.jar.JarRecursion;
import com.ai.ipu.basic.file.jar.JarUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.sql.mgmt.SqlManager;
import com.ai.ipu.sql.mgmt.repo.config.SqlRepositoryConfig;
import com.ai.ipu.sql.mgmt.util.JavaBeanUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public class SqlRepositoryWithFileFinder implements ISqlRepositoryFinder {
    private static final ILogger logger = IpuLoggerFactory.createLogger(SqlRepositoryWithFileFinder.class);

    // 本地文件模式的key
    public static final String KEY_SQL = "sql_content";
    public static final String KEY_NAMESPACE = "namespace";

    private String sqlRootPath;
    // 正在扫描的jar包
    private JarFile jarFile;
    // 加载得到的SQL信息列表
    private List<SqlRepository> sqlRepositoryList;

    // 存储加载jar包. 此为静态变量
    private static Set<String> jarNames = new HashSet<>();

    @Override
    public SqlRepository findSqlRepository(String namespace, String name) throws Exception {
        // Reads only SqlManager's cache, using the same "namespace#name" key shape as a "#"
        // statement ID; nothing is loaded here.
        String key = namespace.concat("#").concat(name);
        return SqlManager.getSqlRepositoryCache().get(key);
    }


    /**
     * 登记类所在的jar包路径，加载SQL时一并扫描
     * 多个类作为入口时多次调用本方法即可
     * @param point
     */
    public static void addPoint(Class point) {
        // The static set drops duplicate paths, so registering two classes from the same jar scans
        // that jar once.
        String jarName = JarUtil.getJarPath(point);
        jarNames.add(jarName);
    }

    @Override
    public List<SqlRepository> loadSqlRepository() throws Exception {
        // A fresh list is created on each call. This class's own location is scanned last, so its
        // definitions replace registered ones that have the same namespace and name.
        sqlRepositoryList = new ArrayList<>();
        for (String jarName : jarNames) {
            loadSqlRepositoryList(jarName);
        }
        loadSqlRepositoryList(JarUtil.getJarPath(getClass()));
        return sqlRepositoryList;
    }

    private void loadSqlRepositoryList(String jarName) throws Exception {
        // jar包模式
        if (jarName.endsWith(".jar")) {

            // A plain .jar path becomes a jar URL; for example, /lib/app.jar becomes
            // jar:file:/lib/app.jar!/.
            URL url = new URL("jar:file:" + jarName + "!/");
            JarURLConnection jarCon = (JarURLConnection) url.openConnection();
            jarFile = jarCon.getJarFile();
            JarRecursion jarRecursion = new JarRecursion(sqlRepositoryJarOperation);
            jarRecursion.recursion(jarFile);
        } else if (jarName.endsWith("!/")) {

            // A path already ending in "!/" only needs the jar: scheme prefix.
            URL url = new URL("jar:" + jarName);
            JarURLConnection jarCon = (JarURLConnection) url.openConnection();
            jarFile = jarCon.getJarFile();
            JarRecursion jarRecursion = new JarRecursion(sqlRepositoryJarOperation);
            jarRecursion.recursion(jarFile);
        } else {// 本地目录模式

            // For a directory, "sql" is appended directly with no separator added, so the path is
            // expected to end with one.
            sqlRootPath = jarName + "sql";
            FileRecursion fileRecursion = new FileRecursion(sqlRepositoryFileOperation);
            fileRecursion.recursion(sqlRootPath);
        }
    }


    /**
     * 获取SQL推数据
     *
     * @param namespace sql命名空间
     * @param fis       SQL文件流
     * @throws Exception
     */
    private void inputStreamDo(String namespace, InputStream fis) throws Exception {
        try {
            SqlRepositoryConfig sqlRepositoryConfig = new SqlRepositoryConfig(fis);
            Map<String, Map<String, String>> sqlRepositoriesMap = sqlRepositoryConfig.getSqlRepositories();
            Iterator<String> keys = sqlRepositoriesMap.keySet().iterator();
            while (keys.hasNext()) {
                String name = keys.next();
                Map<String, String> sqlRepositoryMap = sqlRepositoriesMap.get(name);
                // Each entry's map gets the namespace derived from the file path before it is
                // copied into the bean.
                sqlRepositoryMap.put(KEY_NAMESPACE, namespace);
                SqlRepository sqlRepository = new SqlRepository();
                JavaBeanUtil.populate(sqlRepository, sqlRepositoryMap);
                sqlRepository.setConfigType(SqlRepository.ConfigType.File);

                // 把重复定义的SQL删除后再添加，以最后一个生效
                sqlRepositoryList.removeIf(repository -> repository.getNamespace().equals(sqlRepository.getNamespace())
                        && repository.getName().equals(sqlRepository.getName()));
                // Any entry with the same namespace and name was removed just above, so the last
                // definition read wins.
                sqlRepositoryList.add(sqlRepository);
            }
        } finally {
           // Closes the stream whether or not parsing succeeded.
           fis.close();
        }
    }

    /**
     * jar包中SQL文件的处理
     */
    private IJarOperation sqlRepositoryJarOperation = new IJarOperation() {

        @Override
        public void fileDo(String entry) throws Exception {
            // 名称空间
            String namespace = entry.replaceFirst("sql/", "").replace("/", ".");
            // For example, the entry sql/user/query.xml gives the namespace user.query.
            if (namespace.endsWith(".xml")) {
                namespace = namespace.replace(".xml", "");
            }
            // 读取文件内容
            InputStream inputStream = jarFile.getInputStream(jarFile.getEntry(entry));
            // Reads through the jarFile field, which holds the jar currently being walked.
            inputStreamDo(namespace, inputStream);
        }

        @Override
        public boolean fileFliter(String entry) {
            return true;
        }

        @Override
        public boolean dirFliter(String dir) {
            // Only entries under sql/ are walked, and every file under them is passed on whatever
            // its extension.
            if (dir.startsWith("sql/")) { // 只加载以sql/开头的条目
                return true;
            } else {
                return false;
            }
        }
    };

    // 文件读取
    private IFileOperation sqlRepositoryFileOperation = new BasicFileOperation() {

        @Override
        public void fileDo(File file) throws Exception {
            // 1.取得文件名称
            String filePath = file.getAbsolutePath().replace(File.separator, "/");
            // The root prefix is removed after dropping its first character, to match the absolute
            // path whose leading slash was stripped. For example, root /app/sql and file
            // /app/sql/user/query.xml leave user/query.xml, which gives the namespace user.query.
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }
            // 去掉sqlRootPath前缀（sqlRootPath去掉首字符后比较）
            filePath = filePath.replace(sqlRootPath.substring(1), "");
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }
            // 2.根据文件名称取得名称空间
            String namespace = filePath.replace("/", ".");
            if (namespace.endsWith(".xml")) {
                namespace = namespace.replace(".xml", "");
            }

            FileInputStream fis = new FileInputStream(file);
            inputStreamDo(namespace, fis);
        }

        @Override
        public boolean fileFliter(File dir, String name) {
            // Only .xml files are read from a local directory.
            if (name.endsWith(".xml")) {
                return true;
            }
            return false;
        }
    };

}
