/*
 * Marks a method whose result CacheAspect stores in Redis under key plus the call arguments,
 * optionally expiring after ttl seconds.
 */
package uml.tech.bigdata.servicepointinfocache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cache {
    String key();
    boolean useTtl() default false;
    //ttl 5分钟
    long ttl() default 5 * 60;
}
