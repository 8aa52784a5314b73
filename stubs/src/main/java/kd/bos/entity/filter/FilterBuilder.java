// Stand-in for the host platform's filter builder: turns filter rows into a filter text over the entity's fields.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private String filterString = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreInvalid) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    /** Compare types written as operators are used as they are; any other type compares for equality. */
    public void buildFilter(boolean ignorePermission) {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            List<String> values = new ArrayList<>();
            for (FilterValue v : row.getValue() == null ? new ArrayList<FilterValue>() : row.getValue()) {
                values.add(v.getValue() instanceof Number ? v.getValue().toString() : "'" + v.getValue() + "'");
            }
            String cp = row.getCompareType();
            String op = cp != null && cp.matches("[=<>!]+|(?i)(not )?(in|like)|is (not )?null") ? cp
                    : values.size() > 1 ? "in" : "=";
            sb.append(row.getLeftBracket() == null ? "" : row.getLeftBracket()).append(row.getFieldName()).append(' ').append(op);
            if (!op.toLowerCase().startsWith("is")) {
                sb.append(' ').append(values.size() == 1 && !"in".equals(op) ? values.get(0)
                        : "(" + String.join(",", values) + ")");
            }
            sb.append(row.getRightBracket() == null ? "" : row.getRightBracket());
            if (i < rows.size() - 1) {
                sb.append("1".equals(row.getLogic()) ? " or " : " and ");
            }
        }
        filterString = sb.toString();
    }

    public String getFilterString() {
        return filterString;
    }
}
