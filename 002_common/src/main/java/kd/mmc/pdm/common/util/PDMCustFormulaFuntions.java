package kd.mmc.pdm.common.util;

/**
 * 产品选配的自定义公式函数集，选配界面打开特征选配时注册给公式引擎（按类只注册一次）。
 * 特征公式目前只用公式引擎的内置函数，这里不另加函数。
 */
public class PDMCustFormulaFuntions {
}
