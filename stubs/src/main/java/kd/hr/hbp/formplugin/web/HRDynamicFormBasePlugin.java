// Stand-in for the HR platform class kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin: the base of HR dynamic form plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRDynamicFormBasePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
}
