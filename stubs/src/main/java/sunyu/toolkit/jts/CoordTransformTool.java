/*
 * 替身（stand-in）：代替厂商工具包 sunyu.toolkit 的坐标转换工具，
 * 交由 hutool 的 CoordinateUtil 完成 WGS-84 到 GCJ-02 的转换。
 */
package sunyu.toolkit.jts;

import cn.hutool.core.util.CoordinateUtil;

public enum CoordTransformTool {
    INSTANCT;

    /**
     * WGS-84 转 GCJ-02
     *
     * @return {纬度, 经度}
     */
    public double[] wgs2GCJ(double lat, double lon) {
        CoordinateUtil.Coordinate c = CoordinateUtil.wgs84ToGcj02(lon, lat);
        return new double[]{c.getLat(), c.getLng()};
    }
}
