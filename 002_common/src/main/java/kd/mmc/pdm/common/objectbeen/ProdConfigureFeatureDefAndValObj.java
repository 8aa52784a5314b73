/*
 * Groups a feature definition with the FeatureValueObj entries offered for it; both boolean flags
 * default to false until they are set.
 */
package kd.mmc.pdm.common.objectbeen;

import java.util.ArrayList;
import java.util.List;

/**
 * 选配时的一个特征定义及其特征值。
 */
public class ProdConfigureFeatureDefAndValObj {

    private String featureDefId;
    private String featureDefNumber;
    private String featureDefName;
    private boolean featureIsValueMust;
    private boolean featureIsValueShow;
    /**
     * Starts as an empty ArrayList, so getFeatureValues returns non-null unless setFeatureValues
     * is given null; the setter replaces the list reference instead of copying its contents.
     */
    private List<FeatureValueObj> featureValues = new ArrayList<>();

    public String getFeatureDefId() {
        return featureDefId;
    }

    public void setFeatureDefId(String featureDefId) {
        this.featureDefId = featureDefId;
    }

    public String getFeatureDefNumber() {
        return featureDefNumber;
    }

    public void setFeatureDefNumber(String featureDefNumber) {
        this.featureDefNumber = featureDefNumber;
    }

    public String getFeatureDefName() {
        return featureDefName;
    }

    public void setFeatureDefName(String featureDefName) {
        this.featureDefName = featureDefName;
    }

    public boolean getFeatureIsValueMust() {
        return featureIsValueMust;
    }

    public void setFeatureIsValueMust(boolean featureIsValueMust) {
        this.featureIsValueMust = featureIsValueMust;
    }

    public boolean getFeatureIsValueShow() {
        return featureIsValueShow;
    }

    public void setFeatureIsValueShow(boolean featureIsValueShow) {
        this.featureIsValueShow = featureIsValueShow;
    }

    /**
     * Returns the live list, so values added through it become part of this object.
     */
    public List<FeatureValueObj> getFeatureValues() {
        return featureValues;
    }

    public void setFeatureValues(List<FeatureValueObj> featureValues) {
        this.featureValues = featureValues;
    }
}
