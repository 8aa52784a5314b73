// Stand-in for the host platform's QtyEdit field editor.
package kd.bos.form.field;

public class QtyEdit extends FieldEdit {
}
