/*
 * Defines two ErrorCode constants under the pdm prefix, one for date parsing and one for failed
 * BOM expansion.
 */
package kd.mmc.pdm.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 产品数据管理的业务错误码，消息中的%s由异常参数填入。
 */
public class PDMErrorCode {

    public static final ErrorCode DATE_PARSE_ERROR = new ErrorCode("pdm.dateParseError", "日期解析错误：%s");

    public static final ErrorCode BOM_SEARCH_DEAD = new ErrorCode("pdm.bomSearchDead", "BOM展开失败：%s");
}
