/*
 * Integration tests that boot the full Spring context, post to the /cache endpoints through
 * MockMvc, and check the parsed JSON result and the Redis keys against a local Redis and the
 * sample HBase tables. Every test starts with all cache:* keys deleted. Because of that, a first
 * call must miss the cache and read HBase, and a repeated call must hit the cache. Each response
 * is read as the unified result, with fields status, message and data.
 */
package uml.tech.bigdata.servicepointinfocache.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 基于 stubs/hbase 样例表与本机 Redis 的接口测试
 */
@SpringBootTest
@AutoConfigureMockMvc
class CacheControllerTest {

    /**
     * Row-key range for device D001 over one day; the sample table yields three rows for it.
     */
    static final String D001_QL = "select * from farm_can#can where startRowKey = 'D001_20240101000000' and stopRowKey = 'D001_20240102000000'";

    @Autowired
    MockMvc mockMvc;
    @Autowired
    StringRedisTemplate redisTemplate;

    @BeforeEach
    void clearCache() {
        // Deletes the whole cache:* namespace so a cache entry left by one test cannot turn
        // another test's first call into a hit.
        redisTemplate.delete(redisTemplate.keys("cache:*"));
    }

    JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        // Decodes the body explicitly as UTF-8 so the Chinese messages compare correctly, and
        // parses it whatever the HTTP status is.
        return JSONUtil.parseObj(mockMvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    JSONObject getCoodinates(String did, String uuid) throws Exception {
        // Uses the same one-day window as D001_QL; a null uuid leaves the field without a value,
        // which the endpoint must reject.
        JSONObject body = JSONUtil.createObj().set("did", did).set("startTime", "20240101000000").set("endTime", "20240102000000").set("uuid", uuid);
        // This endpoint takes a JSON body, unlike the others, which take request parameters.
        return call(post("/cache/getCoodinatesByUUID").contentType(MediaType.APPLICATION_JSON).content(body.toString()));
    }

    @Test
    void initPointsCache() throws Exception {
        JSONObject result = call(post("/cache/initPointsCache").param("did", "D001").param("startTime", "20240101000000").param("endTime", "20240102000000"));
        assertEquals("初始化完毕，存入 3 个点位信息", result.getStr("message"));
        assertEquals(3L, redisTemplate.opsForZSet().size("cache:points:D001"));
        // A positive expiry shows the sorted set was given a TTL; getExpire reports a negative
        // value for a key with no expiry or no key at all.
        assertTrue(redisTemplate.getExpire("cache:points:D001") > 0);

        // A start time of only four digits fails validation and comes back as status 503.
        result = call(post("/cache/initPointsCache").param("did", "D001").param("startTime", "2024").param("endTime", "20240102000000"));
        assertEquals(503, result.getInt("status"));
    }

    @Test
    void query() throws Exception {
        JSONObject first = call(post("/cache/query").param("ql", D001_QL));
        assertEquals("非缓存命中，Hbase查询结果", first.getStr("message"));
        JSONArray rows = first.getJSONArray("data");
        assertEquals(3, rows.size());
        assertEquals(JSONUtil.parseObj("{\"2602\":\"116.397128\",\"2603\":\"39.916527\",\"3014\":\"20240101080000\"}"), rows.get(0));
        // A cache miss also writes the points into Redis with a TTL, which is what lets the next
        // identical query hit.
        assertTrue(redisTemplate.getExpire("cache:points:D001") > 0);

        JSONObject second = call(post("/cache/query").param("ql", D001_QL));
        // The hit message echoes the device and the time range parsed from the ql.
        assertEquals("缓存命中 D001 20240101000000 20240102000000", second.getStr("message"));
        assertEquals(rows, second.getJSONArray("data"));

        // 缓存只有较窄时间范围的点位时，较宽的查询仍查 HBase
        clearCache();
        // Caches only the two-minute window starting at 08:00, which is narrower than the query's
        // full day.
        call(post("/cache/initPointsCache").param("did", "D001").param("startTime", "20240101080000").param("endTime", "20240101080200"));
        JSONObject wider = call(post("/cache/query").param("ql", D001_QL));
        assertEquals("非缓存命中，Hbase查询结果", wider.getStr("message"));
        assertEquals(rows, wider.getJSONArray("data"));

        // A ql with no row-key range is answered with status 1 rather than 503.
        assertEquals(1, call(post("/cache/query").param("ql", "select * from farm_can#can")).getInt("status"));
    }

    @Test
    void count() throws Exception {
        // Adds a column condition on top of the one-day range; all three sample rows match it.
        String ql = D001_QL + " and `2601` = '0'";
        assertEquals(3, call(post("/cache/count").param("ql", ql)).getInt("data"));
        JSONObject second = call(post("/cache/count").param("ql", ql));
        assertEquals("缓存命中", second.getStr("message"));
        assertEquals(3, second.getInt("data"));

        // A blank ql fails validation with 503.
        assertEquals(503, call(post("/cache/count").param("ql", " ")).getInt("status"));
    }

    @Test
    void getCoodinatesByUUID() throws Exception {
        JSONObject first = getCoodinates("D001", "W001");
        assertEquals("Hbase nrmv_work_trail命中", first.getStr("message"));
        JSONArray points = first.getJSONArray("data");
        // C1 两个点，C2 一个点
        assertEquals(3, points.size());
        // The third point has the latest time, so the points come back in time order across the
        // two trail segments.
        assertEquals("20240101080300", points.getJSONObject(2).getStr("3014"));
        for (JSONObject point : points.jsonIter()) {
            // Raw GPS values must differ from the GCJ-02 values, which proves the coordinate
            // conversion was applied to every point.
            assertNotEquals(point.getStr("GPSLat"), point.getStr("gcjLat"));
            assertNotEquals(point.getStr("GPSLon"), point.getStr("gcjLon"));
        }

        JSONObject second = getCoodinates("D001", "W001");
        assertEquals("缓存命中", second.getStr("message"));
        assertEquals(points, second.getJSONArray("data"));

        // An unknown work id makes the service fall back to the raw farm_can rows for that device
        // in the same window.
        JSONObject fallback = getCoodinates("D002", "W404");
        assertEquals("hbase farm_can命中", fallback.getStr("message"));
        assertEquals(2, fallback.getJSONArray("data").size());

        // A device with no data anywhere yields status 1.
        assertEquals(1, getCoodinates("D404", "W405").getInt("status"));
        assertEquals(503, getCoodinates("D001", null).getInt("status"));
    }
}
