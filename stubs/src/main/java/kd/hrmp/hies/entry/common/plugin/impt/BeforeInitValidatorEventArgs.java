// Stand-in for the HR platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs: lets a plug-in set the import's validators.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EnumMap;
import java.util.Map;

import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final Map<EntryValidatorEnum, AbstractEntryValidateHandler> validators = new EnumMap<>(EntryValidatorEnum.class);

    public void setValidator(EntryValidatorEnum slot, AbstractEntryValidateHandler validator) {
        validators.put(slot, validator);
    }

    public Map<EntryValidatorEnum, AbstractEntryValidateHandler> getValidators() {
        return validators;
    }
}
