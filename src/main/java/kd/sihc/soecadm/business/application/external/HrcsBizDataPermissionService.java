package kd.sihc.soecadm.business.application.external;

import kd.bos.orm.query.QFilter;

/**
 * 人力业务数据权限：当前用户可见的行政组织与人力组织
 */
public interface HrcsBizDataPermissionService {

    /**
     * 当前用户在单据上的行政组织权限过滤，没有限制时为 null
     *
     * @param entityNumber 单据标识
     * @param authOrgProp 行政组织字段
     * @param authEntryOrgProp 分录上的行政组织字段
     * @return 过滤条件
     */
    QFilter getUserAdminOrgF7Filter(String entityNumber, String authOrgProp, String authEntryOrgProp);

    /**
     * 当前用户的人力业务组织过滤，没有限制时为 null
     *
     * @param orgProp 组织字段
     * @return 过滤条件
     */
    QFilter getUserOrgFilter(String orgProp);

    /**
     * F7 过滤：当前用户有权查看的行政组织（按单据上的数据规则），没有限制时为全部
     *
     * @param entityNumber 单据标识
     * @param adminOrgProp 行政组织字段
     * @return 过滤条件
     */
    QFilter getUserAdminOrgsF74View(String entityNumber, String adminOrgProp);
}
