// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator: a check of an operation ({"validators": [fqcn]} in the metadata); the objects it reports are not operated.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities;
    private final Map<Object, String> errors = new LinkedHashMap<>();

    public abstract void validate();

    /** The host hands the validator the operation and its objects. */
    public void initialize(String operateKey, String operationName, OperateOption option, List<DynamicObject> objects) {
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = objects.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.putIfAbsent(dataEntity.getBillPkId(), message);
    }

    /** The message of each refused object, by primary key. */
    public Map<Object, String> getErrors() {
        return errors;
    }
}
