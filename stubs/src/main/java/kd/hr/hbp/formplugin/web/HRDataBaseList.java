// Stand-in for the HR platform class kd.hr.hbp.formplugin.web.HRDataBaseList: the base of HR basedata list plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseList extends kd.bos.list.plugin.AbstractListPlugin {
}
