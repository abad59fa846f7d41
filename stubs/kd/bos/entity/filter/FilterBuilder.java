// Stand-in for the host platform: builds a filter's text from its rows, e.g.
// "(billno = 'A' AND amount > 1)"; a row whose field is not among the compare fields (when any are
// given) is refused. Logic "1" joins with OR, anything else with AND.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreError) {
        this.condition = condition;
    }

    public void setTimeService(ITimeService timeService) {
    }

    public void setUserService(IUserService userService) {
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public void buildFilter(boolean withoutCompareFields) {
        StringBuilder filter = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            boolean known = filterObject.getCompareFields().isEmpty()
                    || filterObject.getCompareFields().stream().anyMatch(f -> f.getFieldName().equals(row.getFieldName()));
            if (!known) {
                throw new IllegalArgumentException("no filter field " + row.getFieldName());
            }
            if (filter.length() > 0) {
                filter.append("1".equals(row.getLogic()) ? " OR " : " AND ");
            }
            Object value = row.getValue().isEmpty() ? null : row.getValue().get(0).getValue();
            filter.append(row.getLeftBracket()).append(row.getFieldName()).append(' ').append(row.getCompareType()).append(' ')
                    .append(value == null ? "NULL" : "'" + value.toString().replace("'", "''") + "'").append(row.getRightBracket());
        }
        filterObject.setFilter(filter.length() == 0 ? "" : "(" + filter + ")");
    }
}
