/*
 * Every caller of getHiddenMap gets the same static ConcurrentHashMap and changes it directly,
 * because no copy is handed out.
 */
package kd.mmc.pdm.common.constants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 产品选配的共享数据。
 */
public class Productconfig {

    /** 按页面id保存选配页面中被隐藏的组件行。 */
    private static final Map<String, Object> HIDDEN_MAP = new ConcurrentHashMap<>(16);

    public static Map<String, Object> getHiddenMap() {
        return HIDDEN_MAP;
    }
}
