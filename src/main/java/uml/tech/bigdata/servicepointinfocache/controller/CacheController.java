/*
 * Serves point and count queries over HBase data with Redis in front of them. Device points live
 * in a Redis sorted set per device, scored by their time in epoch milliseconds, beside a set
 * listing the time ranges already loaded. initPointsCache and query both fill these through
 * savePointsCacheAndReturnResult, and query answers from Redis only when a loaded range covers the
 * request. Work points are cached as a whole serialized Result per uuid, and count is cached by
 * CacheAspect through its Cache annotation. Each key written here is given a five-minute expiry.
 */
package uml.tech.bigdata.servicepointinfocache.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.PageUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONConfig;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.jts.CoordTransformTool;

import uml.tech.bigdata.servicepointinfocache.annotation.Cache;
import uml.tech.bigdata.servicepointinfocache.pojo.param.CoodinatesByUUIDParam;
import uml.tech.bigdata.servicepointinfocache.pojo.param.CountParam;
import uml.tech.bigdata.servicepointinfocache.pojo.param.InitPointsCacheParam;
import uml.tech.bigdata.servicepointinfocache.pojo.param.QueryParam;
import uml.tech.bigdata.servicepointinfocache.pojo.result.Result;

@RestController
@CrossOrigin
@RequestMapping("/cache")
public class CacheController {

    Log log = LogFactory.get();
    /**
     * Date format applied when a Result is serialized into the per-uuid work point cache.
     */
    final static JSONConfig jsonConfig = new JSONConfig().setDateFormat("yyyy-MM-dd HH:mm:ss");
    final StringRedisTemplate stringRedisTemplate;
    final HbaseTool hbaseTool;
    CoordTransformTool coordTransformTool = CoordTransformTool.INSTANCT;

    public CacheController(HbaseTool hbaseTool, StringRedisTemplate stringRedisTemplate) {
        this.hbaseTool = hbaseTool;
        this.stringRedisTemplate = stringRedisTemplate;
    }

    /**
     * 初始化点位信息缓存
     *
     * @param initPointsCacheParam 点位缓冲初始化参数
     * @return 初始化结果集
     */
    @PostMapping("/initPointsCache")
    public Result<List<Map<String, String>>> initPointsCache(
            @Valid InitPointsCacheParam initPointsCacheParam
    ) {
        log.debug("参数 {}", JSONUtil.toJsonStr(initPointsCacheParam));
        // Only the message is set; the loaded rows themselves are not returned, just their count.
        Result result = new Result();
        String did = initPointsCacheParam.getDid();
        String startTime = initPointsCacheParam.getStartTime();
        String endTime = initPointsCacheParam.getEndTime();
        String key = StrUtil.format("cache:points:{}", did);
        List<Map<String, String>> l = savePointsCacheAndReturnResult(did, startTime, endTime, key);
        result.setMessage(StrUtil.format("初始化完毕，存入 {} 个点位信息", l.size()));
        return result;
    }

    /**
     * 向redis缓存点位信息，并返回数据
     *
     * @param did       设备id
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param key       缓存key
     * @return 缓存数据
     */
    private List<Map<String, String>> savePointsCacheAndReturnResult(String did, String startTime, String endTime, String key) {
        // Rows stream through the callback one at a time, so each is added to the returned list
        // and written into the sorted set as it arrives. The query keeps only rows whose 2601
        // column is '0'.
        List<Map<String, String>> l = new ArrayList<>();
        hbaseTool.select(
                StrUtil.format(
                        "select `2602`,`2603`,`3014` from farm_can#can where startRowKey = '{}_{}' and stopRowKey = '{}_{}' and `2601` = '0'",
                        did,
                        startTime,
                        did,
                        endTime
                ),
                null,
                row -> {
                    l.add(row);
                    // 将row转换为json字符串
                    String v = JSONUtil.toJsonStr(row);
                    // 将3014标识的时间戳转换为时间戳，并转换为double，用于zset的score
                    double score = DateUtil.parse(row.get("3014"), DatePattern.PURE_DATETIME_FORMAT).getTime();
                    // 将json字符串存入zset
                    stringRedisTemplate.opsForZSet().add(key, v, score);
                }
        );
        // A range is recorded only when rows came back, so an empty range is never marked as
        // loaded and a later query for it goes to HBase again.
        if (CollUtil.isNotEmpty(l)) {
            // 记录已缓存的时间范围
            stringRedisTemplate.opsForSet().add(key + ":range", startTime + "_" + endTime);
            // The expiry is renewed on both keys together on each successful load, keeping the
            // points and their range list alive for the same five minutes.
            stringRedisTemplate.expire(key, 5, TimeUnit.MINUTES);
            stringRedisTemplate.expire(key + ":range", 5, TimeUnit.MINUTES);
        }
        return l;
    }

    /**
     * 基于hbase ql的redis缓存查询
     *
     * @param queryParam hbase ql查询参数
     * @return 缓存或Hbase中的查询结果集
     */
    @PostMapping("/query")
    public Result<List<Map<String, String>>> query(@Validated QueryParam queryParam) {
        log.debug("参数 {}", JSONUtil.toJsonStr(queryParam));
        // 提取startRowKey
        String startRowKey = ReUtil.getGroup0(
                "(?<=[\\s]startRowKey[\\s]{0,999}=[\\s]{0,999}')(\\S+_\\S+)(?=')",
                queryParam.getQl()
        );
        // 提取stopRowKey
        String stopRowKey = ReUtil.getGroup0(
                "(?<=[\\s]stopRowKey[\\s]{0,999}=[\\s]{0,999}')(\\S+_\\S+)(?=')",
                queryParam.getQl()
        );
        log.debug("startRowKey：{}", startRowKey);
        log.debug("stopRowKey：{}", stopRowKey);
        Result result = new Result();
        if (StrUtil.isNotBlank(startRowKey) && StrUtil.isNotBlank(stopRowKey)) {
            // 生成缓存key
            String did = startRowKey.split("_")[0];
            log.debug("did：{}", did);
            String key = StrUtil.format("cache:points:{}", did);
            // 提取开始时间 并转换为时间戳 时间戳转换为double，用于zset的score
            String startTime = startRowKey.split("_")[1];
            double min = DateUtil.parse(startTime, DatePattern.PURE_DATETIME_FORMAT).getTime();
            // 提取结束时间 并转换为时间戳 时间戳转换为double，用于zset的score
            String endTime = stopRowKey.split("_")[1];
            double max = DateUtil.parse(endTime, DatePattern.PURE_DATETIME_FORMAT).getTime();
            // The page count comes from the whole set's size, not from the members inside min and
            // max. With 1200 members this runs offsets 0, 500 and 1000, and pages beyond the
            // in-range members come back empty. A missing key has size 0, so no page runs.
            int pageSize = 500;
            // 分页查询
            List<Map<String, String>> l = new ArrayList<>();
            for (int i = 0; i < PageUtil.totalPage(stringRedisTemplate.opsForZSet().size(key).intValue(), pageSize); i++) {
                //从缓存中查询
                for (String v : stringRedisTemplate.opsForZSet().rangeByScore(key, min, max, i * pageSize, pageSize)) {
                    // 将json字符串转换为map
                    Map<String, String> m = JSONUtil.parseObj(v).toBean(new TypeReference<Map<String, String>>() {
                    });
                    // 将map加入结果集
                    l.add(m);
                }
            }
            // 查询时间范围在某个已缓存的时间范围内，缓存中的点位才是完整的
            boolean covered = stringRedisTemplate.opsForSet().members(key + ":range").stream().map(r -> r.split("_"))
                    .anyMatch(r -> DateUtil.parse(r[0], DatePattern.PURE_DATETIME_FORMAT).getTime() <= min && DateUtil.parse(r[1], DatePattern.PURE_DATETIME_FORMAT).getTime() >= max);
            // covered is true when some stored range starts at or before min and ends at or after
            // max. For example, a loaded range from 08:00 to 18:00 covers a query from 09:00 to
            // 12:00 but not one running to 19:00. With no stored range it is false.
            if (covered && CollUtil.isNotEmpty(l)) {
                // 查询范围已缓存且缓存查询结果不为空 -> 有缓存命中
                result.setData(l);
                result.setMessage(StrUtil.format("缓存命中 {} {} {}", did, startTime, endTime));
            } else {
                // 查询范围未缓存或缓存查询结果为空 -> 有缓存命中失败
                l = savePointsCacheAndReturnResult(did, startTime, endTime, key);
                if (CollUtil.isNotEmpty(l)) {
                    result.setData(l);
                    result.setMessage(StrUtil.format("非缓存命中，Hbase查询结果"));
                } else {
                    result.setMessage(StrUtil.format("非缓存命中，Hbase查询不到数据"));
                }
            }
        } else {
            // Status 1 flags a ql that lacks a usable startRowKey or stopRowKey; nothing is read
            // from Redis or HBase.
            result.setStatus(1);
            result.setMessage("startRowKey或stopRowKey参数有误");
        }
        return result;
    }


    /**
     * 基于hbase ql表达式的查询结果统计
     *
     * @param countParam hbase ql
     * @return 统计结果
     */
    @PostMapping("/count")
    @Cache(key = "cache:can:count", useTtl = true)
    public Result<Long> count(
            @Validated CountParam countParam
    ) {
        log.debug("参数 {}", countParam);
        Result result = new Result();
        // CacheAspect wraps this call, so on a hit this body is skipped and the stored Result is
        // returned. A computed Result is stored for 300 seconds under cache:can:count plus the
        // arguments.
        result.setData(hbaseTool.count(countParam.getQl()));
        return result;
    }

    /**
     * 作业点位信息查询
     *
     * @param coodinatesByUUIDParam <p>did：设备id</p>
     *                              <p>startTime：开始时间，endTime：结束时间 格式=yyyyMMddHHmmss</p>
     *                              <p>uuid：id 仅对应作业点位表</p>
     * @return 限定时间的点位信息
     */
    @PostMapping("/getCoodinatesByUUID")
    public Result<List<Map<String, String>>> getCoodinatesByUUID(
            @RequestBody @Validated CoodinatesByUUIDParam coodinatesByUUIDParam
    ) {
        log.debug("参数 {}", JSONUtil.toJsonStr(coodinatesByUUIDParam));
        Date currentTime = new Date();
        // 1. 缓存中查询数据
        String key = StrUtil.format("cache:work:points:{}", coodinatesByUUIDParam.getUuid());
        // Work points are cached per uuid as the whole serialized Result, not as separate points,
        // so a hit rebuilds the full response in one read.
        String v = stringRedisTemplate.opsForValue().get(key);
        if (StrUtil.isNotBlank(v)) {
            // 缓存中命中数据，直接返回
            Result<List<Map<String, String>>> result = JSONUtil.parseObj(v).toBean(Result.class);
            result.setMessage("缓存命中");
            result.setTimestamp(currentTime);
            result.setEnd(new Date());
            return result;
        } else {
            // 2. Hbase nrmv_work_trail#f 中有UUID的作业点位数据
            Result<List<Map<String, String>>> result = new Result<>();
            // The first read fetches column C1 together with total, the number of C columns for
            // this uuid row.
            List<Map<String, String>> rows = hbaseTool.select(StrUtil.format("select C1,total from nrmv_work_trail#f where startRowKey = '{}' and stopRowKey = '{}'", coodinatesByUUIDParam.getUuid(), coodinatesByUUIDParam.getUuid()));
            if (CollUtil.isNotEmpty(rows)) {
                // 2.1 nrmv_work_trail#f 中命中对应UUID的作业数据
                List<Map<String, String>> l = new ArrayList<>();
                // 获取 total 值，需要 C列的行数
                int total = NumberUtil.parseInt(rows.get(0).get("total"));
                // 遍历每一列
                for (int i = 1; i <= total; i++) {

                    // 构造查询
                    if (i > 1) {
                        // Column C1 came with the first query, so only C2 to Ctotal need a read of
                        // their own; with total 3 this issues two more selects.
                        rows = hbaseTool.select(StrUtil.format("select C{} from nrmv_work_trail#f where startRowKey = '{}' and stopRowKey = '{}'", i, coodinatesByUUIDParam.getUuid(), coodinatesByUUIDParam.getUuid()));
                    }
                    // 获取每一列的数据，转换为 Map 集合
                    for (Map<String, String> row : rows) {
                        // 获取每一列的数据，将数据按照一个空格分割，存入 Map 集合
                        String[] info = row.get(StrUtil.format("C{}", i)).split(" ");
                        // 分割每一个坐标，按照逗号分割，存入 Map 集合
                        for (String s : info) {
                            // Each space-separated entry in a cell is lat,lon,time, so a cell
                            // 'a,b,t c,d,u' yields two points. The raw coordinates are kept, and
                            // their wgs2GCJ result is added as gcjLat and gcjLon.
                            String[] ss = s.split(",");
                            l.add(new HashMap<String, String>() {{
                                put("3014", ss[2]);
                                put("GPSLat", ss[0]);
                                put("GPSLon", ss[1]);
                                double[] latlon = coordTransformTool.wgs2GCJ(NumberUtil.parseDouble(ss[0]), NumberUtil.parseDouble(ss[1]));
                                put("gcjLat", "" + latlon[0]);
                                put("gcjLon", "" + latlon[1]);
                            }});
                        }
                    }
                }
                // If total is 0 no column is read, so nothing is cached and the Result goes back
                // with neither data nor message.
                if (CollUtil.isNotEmpty(l)) {
                    // 2.1.1 转换后的数据集合不为空，将数据集合存入结果集
                    result.setData(l);
                    result.setMessage("Hbase nrmv_work_trail命中");
                    // 2.1.1.1 将结果集存入缓存
                    stringRedisTemplate.opsForValue().set(key, JSONUtil.toJsonStr(result, jsonConfig), 5, TimeUnit.MINUTES);
                }
            } else {
                // 2.2 未命中对应UUID的作业数据
                // 2.2.1 hbase farm_can#can 中获取作业的点位数据
                List<Map<String, String>> l = new ArrayList<>();
                // With no work-trail row, the points come from the raw farm_can rows of the device
                // and time range, with 2602 taken as longitude and 2603 as latitude. These rows
                // are not added to the per-device sorted set.
                hbaseTool.select(
                        StrUtil.format(
                                "select `2602`,`2603`,`3014` from farm_can#can where startRowKey = '{}_{}' and stopRowKey = '{}_{}' and `2601` = '0'",
                                coodinatesByUUIDParam.getDid(),
                                coodinatesByUUIDParam.getStartTime(),
                                coodinatesByUUIDParam.getDid(),
                                coodinatesByUUIDParam.getEndTime()
                        ),
                        null,
                        row -> {
                            String lon = row.get("2602");
                            String lat = row.get("2603");
                            l.add(new HashMap<String, String>() {{
                                put("3014", row.get("3014"));
                                put("GPSLat", lat);
                                put("GPSLon", lon);
                                double[] latlon = coordTransformTool.wgs2GCJ(NumberUtil.parseDouble(lat), NumberUtil.parseDouble(lon));
                                put("gcjLat", "" + latlon[0]);
                                put("gcjLon", "" + latlon[1]);
                            }});
                        }
                );
                if (CollUtil.isNotEmpty(l)) {
                    // 2.2.1.1 将一条查询结果存入redis
                    result.setData(l);
                    result.setMessage("hbase farm_can命中");
                    // Only a non-empty result is cached. A not-found answer with status 1 is never
                    // stored, so each retry queries HBase again.
                    stringRedisTemplate.opsForValue().set(key, JSONUtil.toJsonStr(result, jsonConfig), 5, TimeUnit.MINUTES);
                } else {
                    // 2.2.2 hbase中找不到对应数据
                    result.setStatus(1);
                    result.setMessage("hbase中找不到对应数据");
                }

            }
            return result;
        }
    }

}
