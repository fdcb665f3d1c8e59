// Stand-in for the HR platform class kd.hr.hbp.formplugin.web.HRCoreBaseList: the base of HR list plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseList extends kd.bos.list.plugin.AbstractListPlugin {
}
