package kd.sihc.soecadm.business.domain.personnelaffairs.personChange;

/**
 * The answer to a person change notice for one affairs bill.
 */
public class PerChgResDto {
    private final boolean boolenRes;
    private final String errorInfo;

    public PerChgResDto(boolean boolenRes, String errorInfo) {
        this.boolenRes = boolenRes;
        this.errorInfo = errorInfo;
    }

    public boolean isBoolenRes() {
        return boolenRes;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
