// Stand-in for the HR platform class kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit: the base of HR bill edit form plug-ins.
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillEdit extends kd.bos.bill.AbstractBillPlugIn {
}
