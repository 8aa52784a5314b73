/*
 * Checks that a row's implementation time lies within its valid and invalid dates. An empty string
 * means the row passed. Subclasses change only the row description appended to a message.
 */
package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.resource.ResManager;

/**
 * 组件清单变更行实施时间的校验：实施时间须在分录的生效、失效日期之间
 */
public class ActTimeValidataBusiness {

    protected static final String KEY_APP = "mmc-pdm-business";

    public static ActTimeValidataBusiness getInstance() {
        return new ActTimeValidataBusiness();
    }

    /** 返回空串表示通过，否则为提示信息 */
    public String checkValidData(ActTimeBean bean) {
        if (bean.getActTime() == null) {
            return "";
        }
        // before and after are strict, so a time equal to either bound passes.
        if (bean.getEntryValidDate() != null && bean.getActTime().before(bean.getEntryValidDate())) {
            return ResManager.loadKDString("实施时间不能早于生效日期", "ActTimeValidataBusiness_02", KEY_APP) + getRowDesc(bean);
        }
        // This is checked only after the lower bound. A row that breaks both bounds reports only
        // the valid-date message.
        if (bean.getEntryInValidDate() != null && bean.getActTime().after(bean.getEntryInValidDate())) {
            return ResManager.loadKDString("实施时间不能晚于失效日期", "ActTimeValidataBusiness_03", KEY_APP) + getRowDesc(bean);
        }
        return "";
    }

    /** 提示中附带的行说明 */
    protected String getRowDesc(ActTimeBean bean) {
        return "";
    }
}
