/*
 * Request body naming a device and a start and end time, each checked by Bean Validation before
 * use. toString joins the three values with colons.
 */
package uml.tech.bigdata.servicepointinfocache.pojo.param;

import cn.hutool.core.util.StrUtil;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

public class InitPointsCacheParam {

    @NotBlank(message = "设备编号不允许为空")
    private String did;
    /**
     * The pattern checks only for exactly fourteen digits, not for a real month, day or hour. A
     * null value skips the pattern check, so NotBlank is what makes the field required.
     */
    @Pattern(regexp = "^[0-9]{14}$", message = "开始时间格式错误yyyyMMddHHmmss")
    @NotBlank(message = "开始时间不允许为空")
    private String startTime;
    @Pattern(regexp = "^[0-9]{14}$", message = "结束时间格式错误yyyyMMddHHmmss")
    @NotBlank(message = "结束时间不允许为空")
    private String endTime;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // Each {} is filled in order, so did d1, start s and end e gives d1:s:e.
        return StrUtil.format("{}:{}:{}", did, startTime, endTime);
    }
}
