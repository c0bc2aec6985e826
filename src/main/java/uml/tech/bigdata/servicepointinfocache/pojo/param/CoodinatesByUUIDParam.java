package uml.tech.bigdata.servicepointinfocache.pojo.param;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

public class CoodinatesByUUIDParam {

    @NotBlank(message = "设备编号不允许为空")
    private String did;
    @Pattern(regexp = "^[0-9]{14}$", message = "开始时间格式错误yyyyMMddHHmmss")
    @NotBlank(message = "开始时间不允许为空")
    private String startTime;
    @Pattern(regexp = "^[0-9]{14}$", message = "结束时间格式错误yyyyMMddHHmmss")
    @NotBlank(message = "结束时间不允许为空")
    private String endTime;
    @NotBlank(message = "uuid不允许为空")
    private String uuid;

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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
