/*
 * Reads a form's layout metadata and returns the controls inside one container.
 */
package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 表单布局元数据工具。
 */
public class FormMetaDataUtil {

    /** 表单中某个容器（页签、面板）里的控件，按布局顺序；表单不存在时为空列表。 */
    public static List<ControlAp<?>> getContainerAps(String formId, String containerKey) {
        FormMetadata meta = FormMetadata.load(formId);
        // An unknown form id gives an empty, modifiable list instead of null.
        return meta == null ? new ArrayList<>() : meta.getItems(containerKey);
    }
}
