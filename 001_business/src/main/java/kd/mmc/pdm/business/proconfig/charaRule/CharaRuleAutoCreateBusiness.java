/*
 * Builds a rule formula string from characteristic-rule condition rows through a shared singleton;
 * the only state is the builder and the pending connector, both local to one call.
 */
package kd.mmc.pdm.business.proconfig.charaRule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 特征规则条件分录自动生成公式：每行“左括号 特征编码 比较符 值 右括号”，行间用上一行的连接符（默认and）。
 * 非数字的值加单引号，例如 ( COLOR == 'R' ) and SIZE > 2。
 */
public class CharaRuleAutoCreateBusiness {
    private static final CharaRuleAutoCreateBusiness INSTANCE = new CharaRuleAutoCreateBusiness();

    public static CharaRuleAutoCreateBusiness getInstance() {
        return INSTANCE;
    }

    public String autoCreateRule(DynamicObjectCollection entryCol) {
        StringBuilder rule = new StringBuilder();
        // Holds the connector of the previous written row. It is null until the first row is
        // written, so no connector comes before the first condition.
        String link = null;
        for (DynamicObject row : entryCol) {
            DynamicObject feature = row.getDynamicObject("featureid");
            // Rows without a characteristic are skipped entirely and do not change the pending
            // connector.
            if (feature == null) {
                continue;
            }
            if (link != null) {
                rule.append(' ').append(link).append(' ');
            }
            String value = row.getString("value") == null ? "" : row.getString("value");
            append(rule, row.getString("leftbracket"));
            rule.append(feature.getString("number")).append(' ');
            rule.append(row.getString("compare") == null ? "==" : row.getString("compare")).append(' ');
            // An integer or decimal with an optional minus sign stays bare, and anything else is
            // quoted: 2.5 gives 2.5, R gives 'R', and an empty value gives ''.
            rule.append(value.matches("-?\\d+(\\.\\d+)?") ? value : "'" + value + "'");
            if (row.getString("rightbracket") != null && !row.getString("rightbracket").isEmpty()) {
                rule.append(' ').append(row.getString("rightbracket"));
            }
            // The last written row's connector is never emitted, because it is only appended
            // before a following row.
            link = row.getString("link") == null || row.getString("link").isEmpty() ? "and" : row.getString("link");
        }
        return rule.toString();
    }

    private static void append(StringBuilder rule, String text) {
        if (text != null && !text.isEmpty()) {
            rule.append(text).append(' ');
        }
    }
}
