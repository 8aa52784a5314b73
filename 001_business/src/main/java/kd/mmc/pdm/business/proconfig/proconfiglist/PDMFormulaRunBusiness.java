/*
 * Evaluates condition formulas with a small recursive-descent parser. Run tokenizes one formula
 * with TOKEN, then or, and and unary walk the tokens with one shared cursor, pos, giving the
 * precedence not over and over or. Every tokenizing and parsing error is raised as
 * IllegalArgumentException, which runFormula turns into null. A fresh Run is built per formula, so
 * no parse state carries over between formulas or calls.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 特征规则公式运算：公式形如 ( COLOR == 'R' or SIZE > 2 ) and NUM <= 3（特征规则自动生成的写法），
 * 特征编码取已选配的特征值，一个特征有多个值时任一值满足即成立；两边都是数字时按数值比较。
 * 类型"1"为条件公式，全部公式成立返回true；公式无法解析或类型不支持时返回null（调用方不作处理）。
 */
public class PDMFormulaRunBusiness {
    private static final PDMFormulaRunBusiness INSTANCE = new PDMFormulaRunBusiness();
    /**
     * Alternatives are tried left to right, so two-character operators such as >= match before
     * their one-character prefix >. Numbers come before words, so -3 is one token, while abc-3
     * splits into abc and -3. The keywords and, or and not are matched as ordinary word tokens. A
     * quoted string cannot contain its own quote character.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\(|\\)|==|!=|<>|>=|<=|>|<|=|&&|\\|\\||!|'[^']*'|\"[^\"]*\"|-?\\d+(?:\\.\\d+)?|[\\w.]+)");

    public static PDMFormulaRunBusiness getInstance() {
        return INSTANCE;
    }

    public Object runFormula(String formulaType, Set<String> formulaSet, Map<String, List<Object>> featureValMap) {
        if (!"1".equals(formulaType)) {
            return null;
        }
        try {
            // A null or empty set evaluates to TRUE.
            for (String formula : formulaSet == null ? Collections.<String>emptySet() : formulaSet) {
                // Blank formulas are skipped. The first false formula returns at once, so later
                // formulas are not parsed and their syntax errors go unreported.
                if (formula != null && !formula.trim().isEmpty() && !new Run(formula, featureValMap).eval()) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static final class Run {
        private final List<String> tokens = new ArrayList<>();
        private final Map<String, List<Object>> values;
        private int pos;

        Run(String formula, Map<String, List<Object>> values) {
            this.values = values;
            Matcher m = TOKEN.matcher(formula);
            int end = 0;
            // Tokens must follow each other with only whitespace between them. In A # B, for
            // example, no token starts at the space before #, so the loop stops after A.
            while (end < formula.length() && m.find(end) && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            // Leftover text means the formula holds characters outside the token set, and the
            // formula is rejected.
            if (!formula.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException(formula);
            }
        }

        /**
         * Tokens left over after a complete expression, such as an extra ), make the formula
         * invalid.
         */
        boolean eval() {
            boolean ret = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException(tokens.get(pos));
            }
            return ret;
        }

        private boolean or() {
            boolean ret = and();
            while (accept("or") || accept("||")) {
                // and() is called before || on purpose, so the right side is always parsed even
                // when ret is already true. Reversing the operands would short-circuit, leave that
                // side's tokens unconsumed, and make eval report leftover tokens.
                ret = and() || ret;
            }
            return ret;
        }

        private boolean and() {
            boolean ret = unary();
            while (accept("and") || accept("&&")) {
                // Same ordering as in or(): unary() always runs first, so its tokens are consumed
                // even when ret is already false.
                ret = unary() && ret;
            }
            return ret;
        }

        private boolean unary() {
            // not and ! bind to the following unary only, so not A == 1 and B == 2 negates just
            // the first comparison.
            if (accept("not") || accept("!")) {
                return !unary();
            }
            if (accept("(")) {
                boolean ret = or();
                expect(")");
                return ret;
            }
            // Otherwise the unary must be a comparison. The token after the left operand is taken
            // as the operator, whatever it is.
            List<Object> left = operand();
            String op = next();
            List<Object> right = operand();
            // != and <> are evaluated as the negation of "some pair is equal". With COLOR values R
            // and G, COLOR != 'R' is false, because R equals R.
            boolean ne = "!=".equals(op) || "<>".equals(op);
            for (Object l : left) {
                for (Object r : right) {
                    // Any pair that satisfies the operator decides the result. With SIZE values 1
                    // and 5, SIZE > 2 is true through the value 5.
                    if (compare(l, r, ne ? "==" : op)) {
                        return !ne;
                    }
                }
            }
            // Reached when no pair matched, including when either side is empty. An unselected
            // characteristic therefore makes == false and != true.
            return ne;
        }

        private List<Object> operand() {
            String t = next();
            char c = t.charAt(0);
            if (c == '\'' || c == '"') {
                return Collections.singletonList(t.substring(1, t.length() - 1));
            }
            // Number tokens stay text; compare decides between numeric and text order.
            if (Character.isDigit(c) || c == '-') {
                return Collections.singletonList(t);
            }
            // An operator or parenthesis in operand position is rejected.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                throw new IllegalArgumentException(t);
            }
            // Names are looked up with exact case, while keywords and operators are matched
            // ignoring case in accept.
            List<Object> vals = values == null ? null : values.get(t);
            return vals == null ? Collections.emptyList() : vals;
        }

        private static boolean compare(Object l, Object r, String op) {
            // A null value compares as an empty string, and both sides are trimmed.
            String ls = l == null ? "" : l.toString().trim();
            String rs = r == null ? "" : r.toString().trim();
            int cmp;
            try {
                // The comparison is numeric when both sides parse as BigDecimal, so 2.0 equals 2
                // and 10 > 9. Otherwise it uses text order, where A10 < A9.
                cmp = new BigDecimal(ls).compareTo(new BigDecimal(rs));
            } catch (NumberFormatException e) {
                cmp = ls.compareTo(rs);
            }
            switch (op) {
                case "==":
                case "=":
                    return cmp == 0;
                case ">":
                    return cmp > 0;
                case ">=":
                    return cmp >= 0;
                case "<":
                    return cmp < 0;
                case "<=":
                    return cmp <= 0;
                default:
                    // Reached for operator tokens outside the comparison set, for example a
                    // parenthesis or && taken as the operator.
                    throw new IllegalArgumentException(op);
            }
        }

        private boolean accept(String t) {
            // The case-insensitive match lets AND, Or and NOT work like their lower-case forms.
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!accept(t)) {
                throw new IllegalArgumentException(t);
            }
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("end");
            }
            return tokens.get(pos++);
        }
    }
}
