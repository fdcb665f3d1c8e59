// Stand-in for the HR platform class kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat: how a header cell of an import template is written.
package kd.hrmp.hies.entry.common.dto;

public class FieldHeaderWriterFormat {
    private boolean mustInput;
    private String comment;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
