// Stand-in for the HR platform class kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin: the base of HR dynamic list plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRDynamicListBasePlugin extends kd.bos.list.plugin.AbstractListPlugin {
}
