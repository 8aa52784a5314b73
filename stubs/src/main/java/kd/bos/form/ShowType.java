// Stand-in for the host platform's form show types: how a child form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NonModal
}
