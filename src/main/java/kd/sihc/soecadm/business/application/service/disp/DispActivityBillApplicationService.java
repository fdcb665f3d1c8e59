package kd.sihc.soecadm.business.application.service.disp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The posts of the persons of a dispatch batch.
 */
public class DispActivityBillApplicationService {
    /** Appends the name of a row's post: its department and the position, standard position or job of its pattern. */
    public void generatePositionName(StringBuilder builder, DynamicObject row) {
        DynamicObject org = row.getDynamicObject("adminorg");
        String postPattern = row.getString("postpattern");
        String postKey = "0".equals(postPattern) ? "stposition" : "2".equals(postPattern) ? "job" : "position";
        DynamicObject post = row.getDynamicObject(postKey);
        if (org != null) {
            builder.append(org.getString("name"));
        }
        if (post != null) {
            builder.append(post.getString("name"));
        }
    }
}
