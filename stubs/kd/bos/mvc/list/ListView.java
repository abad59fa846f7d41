// Stand-in for the host platform: a list of an entity's rows with the user's selection. In lookup
// mode its btnok returns the selected rows to the opener and closes the list.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.EntityStore;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(Host host, FormSpec spec, FormShowParameter parameter) {
        super(host, spec, parameter);
    }

    public String getEntityName() {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : spec.getJson().getString("entity");
    }

    public boolean isLookUp() {
        return parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp();
    }

    @Override
    public void start() {
        super.start();
        Control ok = getControl("btnok");
        if (isLookUp() && ok != null) {
            ok.addClickListener(new ClickListener() {
                @Override
                public void click(java.util.EventObject evt) {
                    returnDataToParent(selectedRows);
                    close();
                }
            });
        }
        refresh();
    }

    protected QFilter[] filters() {
        return new QFilter[0];
    }

    public void refresh() {
        rows = EntityStore.query(EntityStore.type(getEntityName()), "*", filters(), "id");
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The user selects the rows with these primary keys. */
    public void select(List<String> pks) {
        selectedRows.clear();
        for (String pk : pks) {
            DynamicObject row = rows.stream().filter(r -> pk.equals(String.valueOf(r.getPkValue()))).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no row " + pk + " in " + parameter.getFormId()));
            selectedRows.add(new ListSelectedRow(row.getPkValue()));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    @Override
    public void describe() {
        host.print("list " + parameter.getFormId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            host.print("  " + row);
        }
    }
}
