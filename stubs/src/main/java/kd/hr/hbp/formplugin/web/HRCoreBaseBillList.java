// Stand-in for the HR platform class kd.hr.hbp.formplugin.web.HRCoreBaseBillList: the base of HR bill list plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillList extends kd.bos.list.plugin.AbstractListPlugin {
}
