// Stand-in for the host platform: a grid for editing a filter over an entity's columns. The user
// adds a row ("row" {FieldName, CompareType[, Value, Logic]}; "is null" and "is not null" take no
// value), clicks a row's value ("valueclick" {row}) or its lookup ("f7click" {row}).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.control.events.FilterGridValueClickEvent;
import kd.bos.form.control.events.FilterGridValueClickListener;
import kd.bos.host.Host;
import kd.bos.host.Shown;
import kd.bos.host.UserEvents;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control implements UserEvents, Shown {
    private final List<FilterGridValueClickListener> valueListeners = new ArrayList<>();
    private final List<FilterGridF7ClickListener> f7Listeners = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public void addFilterGridValueClickListener(FilterGridValueClickListener listener) {
        valueListeners.add(listener);
    }

    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
        f7Listeners.add(listener);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    @Override
    public void fire(String name, Map<String, Object> data) {
        switch (name) {
            case "row":
                String field = (String) data.get("FieldName");
                if (filterColumns.stream().noneMatch(c -> field.equals(c.get("fieldName")))) {
                    throw new IllegalArgumentException("no filter column " + field);
                }
                SimpleFilterRow row = new SimpleFilterRow();
                row.setFieldName(field);
                row.setCompareType((String) data.getOrDefault("CompareType", "="));
                row.setLogic((String) data.getOrDefault("Logic", "0"));
                if (!List.of("is null", "is not null").contains(row.getCompareType())) {
                    row.getValue().add(new FilterValue(data.get("Value")));
                }
                state.condition.getFilterRow().add(row);
                break;
            case "valueclick":
                FilterGridValueClickEvent valueClick = new FilterGridValueClickEvent(this, ((Number) data.get("row")).intValue());
                new ArrayList<>(valueListeners).forEach(l -> l.filterGridValueClick(valueClick));
                break;
            case "f7click":
                FilterGridF7ClickEvent f7Click = new FilterGridF7ClickEvent(this);
                new ArrayList<>(f7Listeners).forEach(l -> l.filterGridF7Click(f7Click));
                host().print("filter lookup " + (f7Click.isCancel() ? "cancelled" : "opened"));
                break;
            default:
                throw new IllegalArgumentException("no filter grid event " + name);
        }
    }

    private Host host() {
        return ((FormView) view).getHost();
    }

    @Override
    public void show(Host host) {
        host.print("  filter " + key + " on " + entityNumber + " (" + filterColumns.size() + " columns): "
                + state.condition.createMetaData() + " " + state.condition.getFilter());
    }

    /** The filter in the grid. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
