// Stand-in for the HR platform class kd.hr.hbp.formplugin.web.HRDataBaseEdit: the base of HR basedata edit form plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseEdit extends kd.bos.bill.AbstractBillPlugIn {
}
