// Stand-in for the host platform: the editor of a combo field, with its options.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.host.Shown;

public class ComboEdit extends FieldEdit implements Shown {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public void show(Host host) {
        StringBuilder items = new StringBuilder();
        for (ComboItem item : comboItems) {
            items.append(items.length() == 0 ? "" : ", ").append(item.getValue()).append(" ").append(item.getCaption());
        }
        host.print("  combo " + key + ": " + items);
    }
}
