/*
 * Request body carrying one ql string, which Bean Validation rejects when null, empty or
 * whitespace only; toString returns it unchanged.
 */
package uml.tech.bigdata.servicepointinfocache.pojo.param;

import javax.validation.constraints.NotBlank;

public class QueryParam {

    @NotBlank(message = "ql参数不可为空")
    private String ql;

    public String getQl() {
        return ql;
    }

    public void setQl(String ql) {
        this.ql = ql;
    }

    @Override
    public String toString() {
        return ql;
    }
}
