/*
 * Row mapper that fills the birthday and education columns of each source row from rightSet,
 * passing all other columns through by position. The isPerson flag picks the join direction. When
 * true, the row's id is matched against rightSet's personid; otherwise the row's personid is
 * matched against rightSet's id. Output rows keep the source layout.
 */
package kd.sihc.soecadm.formplugin.web.ledger.function;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

import org.apache.commons.lang3.StringUtils;

public class PersonMapFunction extends MapFunction {

    private static final long serialVersionUID = -5259936180063375008L;
    private final RowMeta sourceRowMeta;
    private final DataSet rightSet;

    private final Boolean isPerson;

    public PersonMapFunction(RowMeta sourceRowMeta, DataSet rightSet, Boolean isPerson) {
        this.sourceRowMeta = sourceRowMeta;
        this.rightSet = rightSet;
        this.isPerson = isPerson;
    }

    @Override
    public Object[] map(Row row) {
        Field[] fields = sourceRowMeta.getFields();
        Object[] result = new Object[fields.length];
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if ("birthday".equals(field.getAlias())) {
                birthdayHandle(row, result, index);
            } else if ("education".equals(field.getAlias())) {
                educationHandle(row, result, index);
            } else {
                result[index] = row.get(index);
            }
        }
        return result;
    }

    private void educationHandle(Row row, Object[] result, int index) {
        Long personId;
        if (isPerson) {
            personId = row.getLong("id");
        } else {
            personId = row.getLong("personid");
        }
        AtomicReference<String> education = new AtomicReference<>();
        // Only right rows with non-empty education count, and the last such match wins. When none
        // exists the original cell stays, so an empty right value never blanks data already in the
        // row.
        rightSet.copy().forEach(right -> {
            if (personId.equals(right.getLong(isPerson ? "personid" : "id")) && StringUtils.isNotEmpty(right.getString("education"))) {
                education.set(right.getString("education"));
            }
        });
        if (StringUtils.isEmpty(education.get())) {
            result[index] = row.get(index);
        } else {
            result[index] = education.get();
        }
    }

    private void birthdayHandle(Row row, Object[] result, int index) {
        Long personId;
        if (isPerson) {
            personId = row.getLong("id");
        } else {
            personId = row.getLong("personid");
        }
        AtomicReference<Date> birthday = new AtomicReference<>();
        // As with education, right rows with a null birthday are ignored and the last dated match
        // wins. Each call scans a copy of rightSet, so the cost grows with source rows times right
        // rows.
        rightSet.copy().forEach(right -> {
            if (personId.equals(right.getLong(isPerson ? "personid" : "id")) && Objects.nonNull(right.getDate("birthday"))) {
                birthday.set(right.getDate("birthday"));
            }
        });
        if (Objects.isNull(birthday.get())) {
            result[index] = row.get(index);
        } else {
            result[index] = birthday.get();
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
