// Stand-in for the HR platform class kd.bos.ext.hr.metadata.edit.PersonEdit: an employee field whose picker is a person tree list.
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class PersonEdit extends BasedataEdit {
    /** The form of the person tree picker (state "treeFormId"). */
    public void setTreeFormId(String treeFormId) {
        state.put("treeFormId", treeFormId);
    }

    /** The entity the picker lists persons of (state "personEntityName"). */
    public void setPersonEntityName(String personEntityName) {
        state.put("personEntityName", personEntityName);
    }
}
