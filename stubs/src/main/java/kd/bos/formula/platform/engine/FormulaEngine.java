// Stand-in for the host platform's formula engine: keeps the custom functions registered with it.
package kd.bos.formula.platform.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FormulaEngine {
    private static final List<Object> FUNCTIONS = new CopyOnWriteArrayList<>();

    public static void registerFunctions(Object... functions) {
        for (Object f : functions) {
            if (FUNCTIONS.stream().noneMatch(o -> o.getClass() == f.getClass())) {
                FUNCTIONS.add(f);
            }
        }
    }
}
