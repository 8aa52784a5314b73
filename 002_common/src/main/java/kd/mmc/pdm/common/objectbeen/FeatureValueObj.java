/*
 * A plain bean for one feature value on the configuration screen, grouped into lists by
 * ProdConfigureFeatureDefAndValObj. The setters store values without checks, so every String field
 * can be null, while the choose flag is a primitive that defaults to false.
 */
package kd.mmc.pdm.common.objectbeen;

/**
 * 选配时的一个特征值：id、上级id、值、名称、序号、是否选中。
 */
public class FeatureValueObj {

    private String featureValueId;
    private String featureValuePId;
    private String featureValue;
    private String featureValueName;
    /**
     * The sequence is held as a String, so sorting by it as text puts "10" before "9".
     */
    private String featureValueSeq;
    private boolean featureValueChoose;

    public String getFeatureValueId() {
        return featureValueId;
    }

    public void setFeatureValueId(String featureValueId) {
        this.featureValueId = featureValueId;
    }

    public String getFeatureValuePId() {
        return featureValuePId;
    }

    public void setFeatureValuePId(String featureValuePId) {
        this.featureValuePId = featureValuePId;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    public void setFeatureValue(String featureValue) {
        this.featureValue = featureValue;
    }

    public String getFeatureValueName() {
        return featureValueName;
    }

    public void setFeatureValueName(String featureValueName) {
        this.featureValueName = featureValueName;
    }

    public String getFeatureValueSeq() {
        return featureValueSeq;
    }

    public void setFeatureValueSeq(String featureValueSeq) {
        this.featureValueSeq = featureValueSeq;
    }

    public boolean getFeatureValueChoose() {
        return featureValueChoose;
    }

    public void setFeatureValueChoose(boolean featureValueChoose) {
        this.featureValueChoose = featureValueChoose;
    }
}
