// Stand-in for the host platform's label control.
package kd.bos.form.control;

public class Label extends Control {
}
