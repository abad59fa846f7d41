package kd.bos.kflow.meta.activity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.meta.AbstractKFlowElement;
import kd.bos.kflow.meta.IObjectFlag;
import kd.bos.kflow.meta.VariableDescription;

/**
 * An activity that deletes rows of an entry of a page. It declares the row of that entry as a
 * variable named by the entry key, visible inside the activity.
 */
public class DeletePageEntryAp extends AbstractKFlowElement implements IObjectFlag {
    private DeletePageEntryConfig pageEntryConfig;

    public DeletePageEntryConfig getPageEntryConfig() {
        return pageEntryConfig;
    }

    public void setPageEntryConfig(DeletePageEntryConfig pageEntryConfig) {
        this.pageEntryConfig = pageEntryConfig;
    }

    @Override
    public List<VariableDescription> getVarDescriptions() {
        return entryRowVariable(this, pageEntryConfig == null ? null : pageEntryConfig.getEntry());
    }

    /**
     * The row variable of a delete activity: none while no entry is chosen; else a data entity
     * named by the entry key, titled with the activity's name, scoped to the activity.
     */
    static List<VariableDescription> entryRowVariable(AbstractKFlowElement source, String entryKey) {
        List<VariableDescription> vars = new ArrayList<>(1);
        if (StringUtils.isBlank(entryKey)) {
            return vars;
        }
        VariableDescription var = new VariableDescription(source, entryKey, ValueType.DataEntity, source.getId());
        if (source.getName() != null && source.getName().getLocaleValue() != null) {
            var.setTitle(source.getName().getLocaleValue());
        }
        vars.add(var);
        return vars;
    }
}
