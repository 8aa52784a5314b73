/*
 * Finds the entries of a BOM that are in effect on a given day by checking each entry's own date
 * range and its ECN range.
 */
package kd.mmc.pdm.common.bom;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;

/**
 * BOM的ECN展开：找出在某日有效的分录。
 */
public class BOMExplosion {

    private final BOMBean bom;

    public BOMExplosion(BOMBean bom) {
        this.bom = bom;
    }

    /** 分录及其ECN在该日都有效（含首尾日）时保留它的id */
    public Set<Long> filter(Date date) {
        Set<Long> ids = new HashSet<>();
        for (BOMEntryBean entry : bom.getEntries()) {
            if (in(date, entry.getValiddate(), entry.getInvaliddate()) && in(date, entry.getEcn_validdate(), entry.getEcn_invaliddate())) {
                ids.add(entry.getId());
            }
        }
        return ids;
    }

    private static boolean in(Date date, Date from, Date to) {
        // Both bounds count as inside, and a null bound is open: an entry valid from 01-03 to
        // 01-10 is kept for 01-10 itself. Dates compare as instants, so the time of day matters.
        return (from == null || !date.before(from)) && (to == null || !date.after(to));
    }
}
