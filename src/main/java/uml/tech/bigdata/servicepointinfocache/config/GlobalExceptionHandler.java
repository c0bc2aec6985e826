/*
 * Turns any exception thrown from a controller into a Result body sent with HTTP 200, carrying
 * status 503 and the exception message in the body.
 */
package uml.tech.bigdata.servicepointinfocache.config;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.springframework.http.HttpStatus;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import uml.tech.bigdata.servicepointinfocache.pojo.result.Result;

@RestControllerAdvice
public class GlobalExceptionHandler {

    Log log = LogFactory.get();

    @ExceptionHandler(Exception.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result handler(Exception e) {
        log.error(e);
        Result result = new Result();
        result.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        // Binding failures return only their message; every other exception also gets its full
        // stack trace as text in trace.
        if (e instanceof BindException) {
            result.setMessage(e.getMessage());
        }else {
            result.setMessage(e.getMessage());
            result.setTrace(ExceptionUtil.stacktraceToString(e));
        }
        return result;
    }
}
