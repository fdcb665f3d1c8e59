package kd.sihc.soecadm.business.domain.personnelaffairs.personChange;

/**
 * The answer to a person change notice for one affairs bill.
 */
public class PerChgResDto {
    private final Long affairsId;
    private final boolean boolenRes;
    private final String errorInfo;

    public PerChgResDto(Long affairsId, boolean boolenRes, String errorInfo) {
        this.affairsId = affairsId;
        this.boolenRes = boolenRes;
        this.errorInfo = errorInfo;
    }

    public Long getAffairsId() {
        return affairsId;
    }

    public boolean isBoolenRes() {
        return boolenRes;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
