// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs: the uploaded file's header about to be checked.
package kd.hrmp.hies.entry.common.plugin.impt;

public class BeforeTemplateValidateEventArgs extends AfterInitContextArgs {
}
