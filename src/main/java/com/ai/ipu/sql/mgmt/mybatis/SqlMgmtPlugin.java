/*
 * Intercepts MyBatis executor query and update calls and, for statement IDs containing "#" or "@",
 * swaps in a MappedStatement built from SQL text fetched from a repository. The ID is split at its
 * last marker into a namespace and a name, and "@" selects the database finder while "#" selects
 * the file finder. If the SQL text is bare it is wrapped in a statement tag. Its angle brackets
 * are then escaped except in recognised tags, and the result is parsed as XML into an SqlSource,
 * result maps, a cache and a key generator. Built statements are stored in SqlManager's shared
 * cache under the original ID, unless a result type has been set through MybatisUtil.
 */
package com.ai.ipu.sql.mgmt.mybatis;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.sql.mgmt.SqlManager;
import com.ai.ipu.sql.mgmt.repo.SqlRepository;
import com.ai.ipu.sql.mgmt.repo.SqlRepositoryFinderFactory;
import com.ai.ipu.sql.mgmt.util.MybatisUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 专用于SQL集中化管理的mybatis拦截器
 *
 * 当映射语句ID中不含"#"或"@"时，不做处理，按原本的方式执行。
 * 当ID中含有"#"（文件模式）或"@"（数据库模式）时，根据命名空间和SQL逻辑名查找SQL，
 * 并创建对应的MappedStatement，区分成select update insert delete。
 */
@Intercepts({@Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
    @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})})
public class SqlMgmtPlugin implements Interceptor {

    // The executor argument array is changed in place before proceeding, so the executor runs the
    // substituted statement. IDs with neither marker pass through unchanged.
    public Object intercept(Invocation invocation) throws Throwable {

        Object[] args = invocation.getArgs();
        MappedStatement mappedStatement = (MappedStatement) args[0];
        Object params = args[1];
        String id = mappedStatement.getId();
        // 如果是SQL管理起用执行SQL的方式，则为SQL创建一个映射语句
        if (null != mappedStatement && (id.contains("#") || id.contains("@"))) {// 检查是否需要对SQL进行配置
            Map<String, MappedStatement> msCache = SqlManager.getMappedStatementCache();
            // When MybatisUtil holds a result type, the built statement depends on it, so it is
            // neither read from nor written to the cache. getStatementResultMaps later consumes
            // and removes that type.
            boolean cacheable = null == MybatisUtil.takeResultType(); // 动态指定了返回类型时不使用也不存入缓存
            if (cacheable && msCache.containsKey(id)) {
                // On a cache hit, the statement built on an earlier call for the same ID is
                // reused, skipping the repository lookup and XML parsing.
                args[0] = msCache.get(id);
                return invocation.proceed();
            }
            Configuration configuration = mappedStatement.getConfiguration();
            SqlRepository sqlRepository = this.findSqlRepository(configuration, mappedStatement);
            MappedStatement newMappedStatement = createMappedStatement(configuration, mappedStatement, params, sqlRepository);
            args[0] = newMappedStatement;
            if (cacheable) {
                // The key is the original marked ID, not the repository statement ID, so the
                // containsKey check above finds the statement on the next call with that ID.
                msCache.put(id, newMappedStatement);
            }
            return invocation.proceed();
        }
        return invocation.proceed();
    }

    // Plugin.wrap proxies the target only for the Executor query and update signatures declared in
    // @Intercepts.
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }

    /**
     * 创建动态的查询语句映射
     * @param configuration
     * @param mappedStatement 当前的映射语句对象
     * @param params SQL参数
     * @param sqlRepository SQL信息表
     * @return
     * @throws Exception
     */
    private MappedStatement createMappedStatement(Configuration configuration, MappedStatement mappedStatement, Object params,
            SqlRepository sqlRepository) throws Exception {
        // Bare SQL is wrapped in a tag first, so the XML parse below finds a select, update,
        // insert or delete root.
        String sqlContent = preSqlContent(sqlRepository.getSqlContent());
        XNode xNode = createXNode(sqlContent); // 根据SQL语句串创建xml结构
        SqlSource sqlSource = createSqlSource(configuration, xNode, params);
        // The root tag name becomes the command type; for example, a root <select> yields
        // SqlCommandType.SELECT.
        SqlCommandType sqlCommandType = SqlCommandType.valueOf(xNode.getNode().getNodeName().toUpperCase());
        String resultMap = xNode.getStringAttribute("resultMap");
        String cacheRef = xNode.getStringAttribute("cache-ref");
        Boolean useGeneratedKeys = xNode.getBooleanAttribute("useGeneratedKeys");
        String keyProperty = xNode.getStringAttribute("keyProperty");

        // 获取结果类型
        String strResultType = xNode.getStringAttribute("resultType");
        // Class.forName throws ClassNotFoundException if the resultType attribute names an unknown
        // class, and the exception propagates out of intercept.
        Class<?> resultType = null == strResultType ? null : Class.forName(strResultType);
        List<ResultMap> resultMaps = getStatementResultMaps(configuration, resultMap, resultType, sqlRepository);
        // 获取缓存
        Cache cache = getCache(configuration, cacheRef, sqlRepository.getNamespace());

        // 生成新的映射语句
        MappedStatement.Builder builder =
                new MappedStatement.Builder(mappedStatement.getConfiguration(), sqlRepository.getStatementId(), sqlSource, sqlCommandType);
        // JDBC generated keys are used only when useGeneratedKeys is present and true. Flushing
        // the cache is required for every tag other than select.
        builder.resultMaps(resultMaps).cache(cache)
                .keyGenerator(null != useGeneratedKeys && useGeneratedKeys ? Jdbc3KeyGenerator.INSTANCE
                    : NoKeyGenerator.INSTANCE)
                .keyProperty(keyProperty).flushCacheRequired(!"select".equals(xNode.getNode().getNodeName()));

        return builder.build();
    }

    // If the finder returns null, IpuUtility.errorCode is called with SQL_MGMT_001 and the
    // namespace and name. Otherwise the repository's config type is set to match the marker in the
    // ID.
    private SqlRepository findSqlRepository(Configuration configuration, MappedStatement mappedStatement) throws Exception {
        String id = mappedStatement.getId();
        String namespace = this.namespace(id);
        String name = this.name(id);

        // "@" anywhere in the ID wins over "#", which matches namespace() and name(), since both
        // also check "@" first.
        SqlRepository.ConfigType configType;

        // 获取SQL信息
        if (id.contains("@")) {// 数据库模式
            configType = SqlRepository.ConfigType.Db;
        }
        // 文件模式
        else {
            configType = SqlRepository.ConfigType.File;
        }
        SqlRepository sqlRepository = SqlRepositoryFinderFactory.createSqlRepositoryFinder(configType).findSqlRepository(namespace, name);
        if (null == sqlRepository) {
            IpuUtility.errorCode("SQL_MGMT_001", new String[] { namespace, name });
        } else {
            sqlRepository.setConfigType(configType);
        }
        return sqlRepository;
    }


    /**
     * 创建SQL源
     *
     * @param configuration mybatis配置
     * @param xNode xnode串
     * @param param 参数
     * @return SqlSource
     * @throws Exception
     */
    public SqlSource createSqlSource(Configuration configuration, XNode xNode, Object param) throws Exception {
        // The parameter's runtime class is passed as the parameter type, and a null parameter
        // passes null instead.
        LanguageDriver languageDriver = configuration.getDefaultScriptingLanguageInstance();
        return languageDriver.createSqlSource(configuration, xNode, (null == param) ? null : param.getClass());
    }

    // Only text that does not already start with "<" is wrapped, and the keyword check ignores
    // case. For example, "SELECT * FROM t" becomes "<select resultType="java.util.Map">SELECT *
    // FROM t</select>", so rows come back as maps. Text starting with any other word is left
    // unwrapped.
    private String preSqlContent(String script) {
        String lowerScript = script.trim().toLowerCase();
        if (!lowerScript.startsWith("<")) {
            if (lowerScript.startsWith("select")) {
                String selectTag = "<select resultType=\"java.util.Map\">";
                script = selectTag.concat(script).concat("</select>");
            } else if (lowerScript.startsWith("update")) {
                String updateTag = "<update>";
                script = updateTag.concat(script).concat("</update>");
            } else if (lowerScript.startsWith("insert")) {
                String insertTag = "<insert>";
                script = insertTag.concat(script).concat("</insert>");
            } else if (lowerScript.startsWith("delete")) {
                String deleteTag = "<delete>";
                script = deleteTag.concat(script).concat("</delete>");
            }
        }
        return charReplace(script);
    }

    /**
     * 标签字符替换，确保不会影响正常的标签语义
     * @param script 脚本字符串
     * @return  处理后的字符串
     */
    private String charReplace(String script) {
        // Every bracket is escaped first and chosen ones are restored afterwards, so comparison
        // operators in the SQL stay as text for the XML parser.
        script = script.replaceAll("<", "&lt;");
        script = script.replaceAll(">", "&gt;");

        // Within a quoted value after an equals sign, one escaped bracket per match is turned
        // back; for example, ="a &lt; 1" becomes ="a < 1".
        script = script.replaceAll("=\\s*\"([^\"]*)(&lt;)([^\"]*)\"", "=\"$1<$3\"");
        script = script.replaceAll("=\\s*\"([^\"]*)(&gt;)([^\"]*)\"", "=\"$1>$3\"");

        // Restores if tags with a quoted test attribute; for example, &lt;if test="a != null"&gt;
        // becomes <if test="a != null">.
        script = script.replaceAll("&lt;(if\\s*test=\"[^\"]*\"\\s*)&gt;", "<$1>");

        // Restores any remaining bracketed span that contains no other bracket and no
        // space-delimited " and " or " or ". Tags such as </if> and <select ...> therefore come
        // back, while "a &lt; b and c &gt; d" stays escaped.
        script = script.replaceAll("&lt;(((?! [aA][nN][dD] | [oO][rR] |&lt;|&gt;).)*)&gt;", "<$1>");

        return script;
    }

    /**
     * Description: 创建xml脚本结构
     *
     * @param script
     * @return
     * @throws IOException
     */
    private XNode createXNode(String script) throws IOException {
        // The stream is closed in the finally block even if parsing throws.
        InputStream inputStream = null;
        XNode xNode = null;
        try {
            inputStream = new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8));
            XPathParser xPathParser = new XPathParser(inputStream);
            // The XPath union selects the first node named select, delete, update or insert.
            xNode = xPathParser.evalNode("select|delete|update|insert");
        } finally {
            if (null != inputStream) {
                inputStream.close();
            }
        }
        return xNode;
    }

    /**
     * Description: 获取导航名称空间缓存
     *
     * @param configuration
     * @param cacheRef
     * @param namespace
     * @return
     */
    private Cache getCache(Configuration configuration, String cacheRef, String namespace) {
        // A cache-ref that names a known cache takes priority. Otherwise the repository
        // namespace's own cache is used, and null is returned when neither exists.
        if (null != cacheRef && configuration.hasCache(cacheRef)) {
            return configuration.getCache(cacheRef);
        } else if (configuration.hasCache(namespace)) {
            return configuration.getCache(namespace);
        } else {
            return null;
        }
    }

    /**
     * Description: 获取内联结果集
     *
     * @param configuration
     * @param resultMap
     * @param resultType
     * @param sqlRepository
     * @return
     */
    private List<ResultMap> getStatementResultMaps(Configuration configuration, String resultMap, Class<?> resultType, SqlRepository sqlRepository) {

        // 优先使用MybatisUtil中动态指定的返回类型
        if (null != MybatisUtil.takeResultType()) {
            // A result type set through MybatisUtil overrides the resultMap and resultType
            // attributes. The inline map is named with the statement ID plus "-Inline" and has no
            // explicit mappings.
            ResultMap map = new ResultMap.Builder(configuration, sqlRepository.getStatementId() + "-Inline",
                    MybatisUtil.takeResultType(), new ArrayList<>(), null).build();
            // The type is removed after use, so it applies to this single statement build.
            MybatisUtil.removeResultType();// 获取即删除
            return Collections.singletonList(map);
        }
        // 如果指定了引用，那么就要获取引用SQL指定的
        if (null != resultMap) {
            // The resultMap attribute is resolved within the repository namespace; for example,
            // namespace a.b and resultMap r look up a.b.r.
            ResultMap map =
                    configuration.getResultMap(String.join(".", sqlRepository.getNamespace(), resultMap));
            return Collections.singletonList(map);
        }
        // 根据指定返回类型获取结果
        else if (null != resultType) {
            ResultMap map = new ResultMap.Builder(configuration, sqlRepository.getStatementId() + "-Inline", resultType, new ArrayList<>(),
                    null).build();
            return Collections.singletonList(map);
        }
        // With no dynamic type, resultMap or resultType, the statement gets no result maps.
        return Collections.emptyList();
    }

    /**
     * 获取命名空间
     * @param id 映射语句ID
     * @return 命名空间名称
     */
    private String namespace(String id) {
        // The ID is split at the last marker; for example, "com.x.User#findAll" gives the
        // namespace "com.x.User".
        if (id.contains("@")) {
            return id.substring(0, id.lastIndexOf("@"));
        }
        return id.substring(0, id.lastIndexOf("#"));
    }

    /**
     * 获取SQL名称
     * @param id 映射语句ID
     * @return SQL名称
     */
    private String name(String id) {
        // Returns everything after the last marker; for example, "com.x.User@findAll" gives
        // "findAll".
        if (id.contains("@")) {
            return id.substring(id.lastIndexOf("@") + 1);
        }
        return id.substring(id.lastIndexOf("#") + 1);
    }
}
