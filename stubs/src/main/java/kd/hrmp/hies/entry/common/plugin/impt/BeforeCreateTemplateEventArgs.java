// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs: the template about to be made.
package kd.hrmp.hies.entry.common.plugin.impt;

public class BeforeCreateTemplateEventArgs extends AfterInitContextArgs {
}
