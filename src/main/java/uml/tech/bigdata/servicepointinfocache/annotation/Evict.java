/*
 * Marks a method before which CacheAspect deletes the Redis entry built from key and the call's
 * arguments.
 */
package uml.tech.bigdata.servicepointinfocache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 删除指定的缓存
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Evict {
    String key();
}
