/*
 * Immutable, serializable record of one row checked for its actual effective date. It holds the
 * bill, the person, the display name and the date, all fixed by the constructor.
 */
package kd.sihc.soecadm.common.dto.datecompare;

import java.io.Serializable;
import java.util.Date;

/**
 * 实际生效日期校验的一条数据：单据、人员、姓名和实际生效日期
 */
public class DateValidateDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long billId;
    private final Long personId;
    private final String name;
    /**
     * The Date reference is kept as passed, so the final field does not stop a caller from
     * changing the date afterwards.
     */
    private final Date effectDate;

    public DateValidateDTO(Long billId, Long personId, String name, Date effectDate) {
        this.billId = billId;
        this.personId = personId;
        this.name = name;
        this.effectDate = effectDate;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getPersonId() {
        return personId;
    }

    public String getName() {
        return name;
    }

    public Date getEffectDate() {
        return effectDate;
    }
}
