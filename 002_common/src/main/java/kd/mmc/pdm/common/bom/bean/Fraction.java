/*
 * Immutable amount made of a numerator and a denominator, stored exactly as passed, with no
 * reduction or check on either part.
 */
package kd.mmc.pdm.common.bom.bean;

import java.math.BigDecimal;

/**
 * 分数形式的用量：分子/分母。
 */
public class Fraction {

    private final BigDecimal mole;

    private final BigDecimal deno;

    public Fraction(BigDecimal mole, BigDecimal deno) {
        this.mole = mole;
        this.deno = deno;
    }

    public BigDecimal getMole() {
        return mole;
    }

    public BigDecimal getDeno() {
        return deno;
    }
}
