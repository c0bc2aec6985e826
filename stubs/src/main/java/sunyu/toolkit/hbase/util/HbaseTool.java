/*
 * 替身（stand-in）：代替厂商工具包 sunyu.toolkit 的 HBase 工具。
 * 这里没有 HBase 集群，表从 zookeeper 参数所指的目录读取：
 * 表 t 即 JSON 文件 <目录>/t.json，内容为 { 行键: { 列: 值 } }。
 */
package sunyu.toolkit.hbase.util;

import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HbaseTool {

    /**
     * select 列 from 表 where startRowKey = 'a' and stopRowKey = 'b' [and `列` = '值' ...]
     */
    static final Pattern QL = Pattern.compile(
            "\\s*select\\s+(.+?)\\s+from\\s+(\\S+)\\s+where\\s+startRowKey\\s*=\\s*'([^']*)'\\s+and\\s+stopRowKey\\s*=\\s*'([^']*)'((?:\\s+and\\s+`?[^`\\s=]+`?\\s*=\\s*'[^']*')*)\\s*",
            Pattern.CASE_INSENSITIVE);
    static final Pattern CONDITION = Pattern.compile("`?([^`\\s=]+)`?\\s*=\\s*'([^']*)'");

    final File folder;

    /**
     * @param zookeeper 替身中为表所在目录
     */
    public HbaseTool(String zookeeper, String znode, int poolSize, Map<String, String> config) {
        this.folder = new File(zookeeper);
    }

    public List<Map<String, String>> select(String ql) {
        List<Map<String, String>> l = new ArrayList<>();
        select(ql, null, l::add);
        return l;
    }

    /**
     * @param limit   最多返回的行数，null 为全部
     * @param handler 逐行处理
     */
    public void select(String ql, Integer limit, Consumer<Map<String, String>> handler) {
        Matcher m = QL.matcher(ql);
        if (!m.matches()) {
            throw new IllegalArgumentException(StrUtil.format("无法解析的hbase ql：{}", ql));
        }
        File file = new File(folder, m.group(2) + ".json");
        if (!file.isFile()) {
            throw new IllegalArgumentException(StrUtil.format("表不存在：{}", m.group(2)));
        }
        List<String> columns = new ArrayList<>();
        for (String c : m.group(1).split(",")) {
            columns.add(StrUtil.strip(c.trim(), "`"));
        }
        Map<String, String> conditions = new LinkedHashMap<>();
        Matcher c = CONDITION.matcher(m.group(5));
        while (c.find()) {
            conditions.put(c.group(1), c.group(2));
        }
        TreeMap<String, Map<String, String>> table = JSONUtil.readJSONObject(file, CharsetUtil.CHARSET_UTF_8)
                .toBean(new TypeReference<TreeMap<String, Map<String, String>>>() {
                });
        // startRowKey 与 stopRowKey 相同时只取该行，否则不含 stopRowKey
        String startRowKey = m.group(3);
        String stopRowKey = m.group(4);
        int n = 0;
        for (Map<String, String> row : table.subMap(startRowKey, true, stopRowKey, startRowKey.equals(stopRowKey)).values()) {
            if (limit != null && n >= limit) {
                return;
            }
            if (!conditions.entrySet().stream().allMatch(e -> e.getValue().equals(row.get(e.getKey())))) {
                continue;
            }
            Map<String, String> r = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : row.entrySet()) {
                if (columns.contains("*") || columns.contains(e.getKey())) {
                    r.put(e.getKey(), e.getValue());
                }
            }
            handler.accept(r);
            n++;
        }
    }

    public long count(String ql) {
        return select(ql).size();
    }
}
