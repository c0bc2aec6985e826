/*
 * Adds a required uuid to the inherited query parameters; NotBlank rejects null, empty or
 * whitespace-only values once validated.
 */
package uml.tech.bigdata.servicepointinfocache.pojo.param;

import javax.validation.constraints.NotBlank;

/**
 * 作业点位查询参数：设备编号与时间的校验同点位缓冲初始化参数
 */
public class CoodinatesByUUIDParam extends InitPointsCacheParam {

    @NotBlank(message = "uuid不允许为空")
    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
