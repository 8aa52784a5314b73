// Stand-in for the host platform's inline style of a shown form.
package kd.bos.form;

public class StyleCss implements java.io.Serializable {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
