/*
 * Holds three display flags for one activity while a bill runs: chosen, present in the flow, and
 * mandatory, as ActivityPlugRemoveService fills them in.
 */
package kd.sihc.soecadm.business.application.service.activity;

/**
 * 单据运行时一个活动的展示配置
 */
public class RuntimeActivityConf {
    /**
     * 活动被选用
     */
    private final boolean select;
    /**
     * 活动节点在流程中有配置，其字段可展示
     */
    private final boolean hidden;
    /**
     * 活动为必选，选择不可更改
     */
    private final boolean enable;

    public RuntimeActivityConf(boolean select, boolean hidden, boolean enable) {
        this.select = select;
        this.hidden = hidden;
        this.enable = enable;
    }

    public boolean isSelect() {
        return select;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isEnable() {
        return enable;
    }
}
