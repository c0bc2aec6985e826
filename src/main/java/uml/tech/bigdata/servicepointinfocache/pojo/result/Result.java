/*
 * Generic response envelope holding a status code, message, payload of type T, optional
 * stack-trace text and start and end times, all exposed through plain getters and setters with no
 * checks.
 */
package uml.tech.bigdata.servicepointinfocache.pojo.result;

import java.util.Date;

/**
 * 统一返回结果
 *
 * @param <T> 数据类型
 */
public class Result<T> {
    /**
     * 状态 0：正常
     */
    private int status = 0;
    private String message;
    /**
     * Payload of the response; it stays null until setData is called, so a caller reading it must
     * allow for null.
     */
    private T data;
    /**
     * 异常堆栈
     */
    private String trace;
    /**
     * 开始时间
     */
    private Date timestamp = new Date();
    /**
     * 结束时间
     */
    private Date end;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
