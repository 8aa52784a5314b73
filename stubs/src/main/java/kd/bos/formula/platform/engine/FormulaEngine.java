// Stand-in for the host platform's formula engine: nothing here evaluates formulas, so registered functions need not be kept.
package kd.bos.formula.platform.engine;

public class FormulaEngine {
    public static void registerFunctions(Object... functions) {
    }
}
