package kd.bos.kflow.meta.activity;

import java.util.List;

import kd.bos.kflow.expr.generator.KExprTagGeneratorLib;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.IObjectFlag;
import kd.bos.kflow.meta.VariableDescription;

/**
 * An activity that deletes rows of an entry of a data object. It declares the row of that entry
 * as a variable named by the property of its entry tag, visible inside the activity.
 */
public class DeleteRecordEntryAp extends AbstractKFlowElement implements IObjectFlag {
    private DeleteRecordEntryConfig recordEntryConfig;

    public DeleteRecordEntryConfig getRecordEntryConfig() {
        return recordEntryConfig;
    }

    public void setRecordEntryConfig(DeleteRecordEntryConfig recordEntryConfig) {
        this.recordEntryConfig = recordEntryConfig;
    }

    @Override
    public List<VariableDescription> getVarDescriptions() {
        ExprInfo entry = recordEntryConfig == null ? null : recordEntryConfig.getEntry();
        String entryKey = entry == null ? null : KExprTagGeneratorLib.dataEntityPropGenerator().fromValue(entry.getValue()).getProp();
        return DeletePageEntryAp.entryRowVariable(this, entryKey);
    }
}
