// Stand-in for the host platform's combo field editor: keeps its items.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        state.put("items", items.size());
    }

    public void setCaption(LocaleString caption) {
        state.put("caption", caption.toString());
    }
}
