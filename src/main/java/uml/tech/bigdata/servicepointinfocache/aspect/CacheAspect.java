/*
 * Intercepts methods annotated with Cache or Evict and keeps their results in Redis as JSON
 * strings. Both advices build the key the same way: the annotation's key, a colon, then the call
 * arguments. So an Evict and a Cache with equal keys and arguments address one entry. Cache reads
 * first and only runs the method on a miss, while Evict deletes before running it.
 */
package uml.tech.bigdata.servicepointinfocache.aspect;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.servicepointinfocache.annotation.Cache;
import uml.tech.bigdata.servicepointinfocache.annotation.Evict;
import uml.tech.bigdata.servicepointinfocache.pojo.result.Result;

@Component
@Aspect
public class CacheAspect {

    Log log = LogFactory.get();
    final StringRedisTemplate redisTemplate;
    final ObjectMapper objectMapper;

    public CacheAspect(StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
    }

    @Around("@annotation(cache)")
    public Object process(ProceedingJoinPoint point, Cache cache) throws Throwable {
        Date currentTime = new Date();
        Object[] args = point.getArgs();
        String key = StrUtil.format("{}:{}",
                cache.key(),
                args);
        log.debug("{}", key);
        Object v = redisTemplate.opsForValue().get(key);
        if (v != null) {
            log.debug("缓存命中 {}", key);
            //缓存命中
            Result result = objectMapper.readValue(v.toString(), Result.class);
            result.setTimestamp(currentTime);
            result.setMessage("缓存命中");
            result.setEnd(new Date());
            return result;
        } else {
            // 命中失败
            Object returnValue = point.proceed(args);
            // With useTtl the entry expires after ttl seconds, 300 by default; otherwise it stays
            // until evicted.
            if (cache.useTtl()) {
                log.debug("存储带ttl的缓存 {}", key);
                redisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(returnValue),cache.ttl(), TimeUnit.SECONDS);
            }else {
                log.debug("存储缓存 {}", key);
                redisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(returnValue));
            }
            return returnValue;
        }
    }

    @Around("@annotation(evict)")
    public Object process(ProceedingJoinPoint point, Evict evict) throws Throwable {
        Object[] args = point.getArgs();
        String key = StrUtil.format("{}:{}",
                evict.key(),
                args);
        // Deletion comes before proceed, so the entry is gone even if the method then throws.
        redisTemplate.delete(key);
        log.debug("delete key：{}", key);
        return point.proceed(args);
    }
}
