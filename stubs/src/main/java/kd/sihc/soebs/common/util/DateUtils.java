// Stand-in for the product-layer class kd.sihc.soebs.common.util.DateUtils: date helpers.
package kd.sihc.soebs.common.util;

import java.util.Date;

public class DateUtils {
    /** The time from start to end as days, hours and minutes, e.g. "1天2小时3分钟"; "-" in front when end is past. */
    public static String getDateDiffStr(Date start, Date end) {
        long minutes = (end.getTime() - start.getTime()) / 60000L;
        String sign = minutes < 0 ? "-" : "";
        minutes = Math.abs(minutes);
        return sign + minutes / 1440 + "天" + minutes % 1440 / 60 + "小时" + minutes % 60 + "分钟";
    }
}
