package kd.mmc.pdm.formplugin.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {

    /**
     * 校验变更单中各种组号使用的合法性
     */
    private boolean checkSelectDataGroupNo(int[] selectRows, String opKey, BeforeDoOperationEventArgs e) {
        // 如果不处理组号，则不进行相关校验
        if (isDisableGroupNo()) {
            return true;
        }
        StringBuilder message = new StringBuilder();
        Map<String, String> addMap = new HashMap<>(16);
        Map<String, String> disableMap = new HashMap<>(16);
        Map<String, Date> maxActtimeMap = new HashMap<>(16);
        Map<String, Date> maxValidDateMap = new HashMap<>(16);
        Map<String, Date> minInValidDateMap = new HashMap<>(16);
        Map<String, Date> keyDateMap = new HashMap<>(16);
        Map<Long, Integer> rowMap = new HashMap<>(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Set<Long> selectEcoEntryIdSet = new HashSet<>(16);
        Set<Long> updateEcoEntryIdSet = new HashSet<>(16);
        Set<Long> updatePEntryIdSet = new HashSet<>(16);
        Map<String, String> keyStringActTimeMap = new HashMap<>(16);
        Map<String, String> groupMap = new HashMap<>(16);
        Map<String, Long> keyRowMap = new HashMap<>(16);
        Map<String, Boolean> hasKeyMap = new HashMap<>(16);
        Set<Long> noGroupNoEntryIdSet = new HashSet<>(16);
        // 遍历选择的行数据
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            // Row numbers in messages are 1-based.
            int realSeq = rowIndex + 1;
            // 不处理工艺路线变更和 COP 变更的数据
            if (isRouteChange(rowIndex) || isCopChange(rowIndex)) {
                continue;
            }
            Long ecoEntryId = getLongValue("ecoentryid", rowIndex);
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            String groupNo = getStringValue("entrygroupno", rowIndex);
            String refNo = getStringValue("entryrefno", rowIndex);
            String entrymode = getStringValue("entrymode", rowIndex);
            Date actTime = getDateValue("acttime", rowIndex);
            Date entryValidDate = getDateValue("entryvaliddate", rowIndex);
            Date entryInValidDate = getDateValue("entryinvaliddate", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            boolean isEditGroupKey = isEditGroupKey(rowIndex);
            // Both id sets are filled before any rule can skip the row, so they include rows
            // without a group number and rows that fail a rule.
            updateEcoEntryIdSet.add(ecoEntryId);
            updatePEntryIdSet.add(pentryId);
            rowMap.put(pentryId, rowIndex);
            // 成组主键行必须录入成组号
            if (isGroupKey && PlatformUtils.isNullString(groupNo) && isEditGroupKey) {
                message.append(String.format(ResManager.loadKDString("第“%1$s”行变更单为成组主键行，不允许未录入成组号。",
                        "EcoBomPlatFormQueryPlugin_17", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(realSeq)));
                continue;
            }
            // 未录入成组号的，不用校验
            if (PlatformUtils.isNullString(groupNo)) {
                // 记录未录入成组号的分录ID
                noGroupNoEntryIdSet.add(ecoEntryId);
                continue;
            }
            // 变更方式为 B 或 C 的，不用校验
            if ("B".equals(entrymode) || "C".equals(entrymode)) {
                continue;
            }
            // 有成组号时实施时间不能为空
            if (actTime == null) {
                message.append(String.format(ResManager.loadKDString("第“%1$s”行变更单存在成组号“%2$s”，不允许实施时间为空。",
                        "EcoBomPlatFormQueryPlugin_18", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(realSeq), groupNo));
                continue;
            }
            // Only rows that reach this point, meaning they have a group number, a mode other than
            // B or C, and an implementation time, are passed to checkHasGroupKey.
            selectEcoEntryIdSet.add(ecoEntryId);
            // Groups are keyed by parent entry id plus group number, so the same group number
            // under two parent entries is validated as two separate groups. The later
            // getEcoBomId/getGroupNo calls split this key back apart.
            String keyString = PlatformUtils.getUnionString(pentryId, groupNo);
            if (isGroupKey) {
                // The first key row for a group sets the group's reference time in keyDateMap. Any
                // further key row is reported and skipped, so it does not touch the date maps or
                // hasKeyMap.
                Long keyRowEntryId = keyRowMap.get(keyString);
                if (PlatformUtils.isNullLong(keyRowEntryId)) {
                    keyRowMap.put(keyString, ecoEntryId);
                    keyDateMap.put(keyString, actTime);
                } else {
                    // 不允许有多行成组主键
                    message.append(String.format(
                            ResManager.loadKDString("不允许第“%1$s”行变更单的成组号“%2$s”存在多行成组主键。",
                                    "EcoBomPlatFormQueryPlugin_19", "mmc-pdm-formplugin", new Object[0]),
                            Integer.valueOf(realSeq), groupNo));
                    continue;
                }
            }
            Date maxEntryValidDate = maxValidDateMap.get(keyString);
            if (maxEntryValidDate == null || maxEntryValidDate.compareTo(entryValidDate) < 0) {
                maxValidDateMap.put(keyString, entryValidDate);
            }
            Date minEntryInValidDate = minInValidDateMap.get(keyString);
            if (minEntryInValidDate == null || minEntryInValidDate.compareTo(entryInValidDate) > 0) {
                minInValidDateMap.put(keyString, entryInValidDate);
            }
            String actTimeString = sdf.format(actTime);
            Date oldActtime = maxActtimeMap.get(keyString);
            if (oldActtime == null || oldActtime.before(actTime)) {
                maxActtimeMap.put(keyString, actTime);
            }
            if (keyStringActTimeMap.get(keyString) == null) {
                keyStringActTimeMap.put(keyString, actTimeString);
            }
            // Only the keys of addMap and disableMap are read later, so it does not matter which
            // row's time ends up stored as the value.
            if ("A".equals(entrymode)) {
                // 变更方式为新增
                addMap.put(keyString, actTimeString);
            } else if ("E".equals(entrymode)) {
                // 变更方式为失效
                disableMap.put(keyString, actTimeString);
            }
            // Rows with an empty reference number do not take part in this check. The first
            // non-empty reference number seen for a group is the one later rows must match.
            if (!PlatformUtils.isNullString(refNo)) {
                if (groupMap.containsKey(keyString)) {
                    // 同一成组号不允许有多个关联实施号
                    String oldEntryrefno = groupMap.get(keyString);
                    if (!oldEntryrefno.equals(refNo)) {
                        message.append(String.format(ResManager.loadKDString(
                                "不允许第“%1$s”行变更单的成组号“%2$s”存在多个关联实施号。",
                                "EcoBomPlatFormQueryPlugin_20", "mmc-pdm-formplugin", new Object[0]),
                                Integer.valueOf(realSeq), groupNo));
                        continue;
                    }
                }
                groupMap.put(keyString, refNo);
            }
            // A group is recorded as lacking a key only when no editable selected row is its key.
            // Such groups are then looked up in stored data using the selected entry ids.
            if (isEditGroupKey) {
                // 记录成组号是否有成组主键
                if (!hasKeyMap.containsKey(keyString)) {
                    hasKeyMap.put(keyString, false);
                }
                if (isGroupKey && !PlatformUtils.isNullString(groupNo)) {
                    hasKeyMap.put(keyString, true);
                }
            }
        }
        // Errors from every row are collected and shown together. Returning here keeps the
        // database lookups below from running on rows that already failed a rule.
        if (message.length() > 0) {
            getView().showTipNotification(message.toString());
            return false;
        }
        for (Map.Entry<String, Boolean> keyMaps : hasKeyMap.entrySet()) {
            String keyString = keyMaps.getKey();
            boolean isKey = keyMaps.getValue();
            if (isKey) {
                continue;
            }
            Long pentryId = PlatformUtils.getEcoBomId(keyString);
            String groupNo = PlatformUtils.getGroupNo(keyString);
            if (!EcoUtils.checkHasGroupKey(pentryId, groupNo, selectEcoEntryIdSet)) {
                message.append(String.format(ResManager.loadKDString("成组号“%1$s”不存在成组主键。",
                        "EcoBomPlatFormQueryPlugin_21", "mmc-pdm-formplugin", new Object[0]), groupNo));
            }
        }
        if (message.length() > 0) {
            getView().showTipNotification(message.toString());
            return false;
        }
        // 第二次遍历选择的行数据，校验成组号下各行的实施时间
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            // 不处理工艺路线变更的数据
            if (isRouteChange(rowIndex)) {
                continue;
            }
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            String groupNo = getStringValue("entrygroupno", rowIndex);
            String entrymode = getStringValue("entrymode", rowIndex);
            Date actTime = getDateValue("acttime", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // 未录入成组号或变更方式为 B、C 的，不用校验
            if (PlatformUtils.isNullString(groupNo) || "B".equals(entrymode) || "C".equals(entrymode)) {
                continue;
            }
            String keyString = PlatformUtils.getUnionString(pentryId, groupNo);
            Date maxEntryValidDate = maxValidDateMap.get(keyString);
            Date minEntryInValidDate = minInValidDateMap.get(keyString);
            // 实施时间应介于成组号对应的最大生效时间与最小失效时间之间
            if (maxEntryValidDate != null && minEntryInValidDate != null
                    && (actTime.before(maxEntryValidDate) || actTime.after(minEntryInValidDate))) {
                message.append(String.format(ResManager.loadKDString(
                        "第“%1$s”行变更单存在成组号“%2$s”，但实施时间“%3$s”应介于成组号对应的最大生效时间“%4$s”与最小失效时间“%5$s”之间。",
                        "EcoBomPlatFormQueryPlugin_22", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(realSeq), groupNo, sdf.format(actTime), sdf.format(maxEntryValidDate),
                        sdf.format(minEntryInValidDate)));
                continue;
            }
            // 非成组主键行，必须与成组主键行的实施时间相同
            if (!isGroupKey && isAuditStatus(null, rowIndex)) {
                Date keyRowActTime = keyDateMap.get(keyString);
                if (keyRowActTime == null) {
                    // 未选择成组主键行时，从已有数据中取成组主键行的实施时间
                    keyRowActTime = EcoUtils.getGroupNoEcoBomKeyActtime(pentryId, groupNo);
                }
                // Times are compared as formatted strings, so differences below one second are
                // ignored. When no key-row time is found either in the selection or in stored
                // data, the row is not checked.
                if (keyRowActTime != null && !sdf.format(actTime).equals(sdf.format(keyRowActTime))) {
                    message.append(String.format(ResManager.loadKDString(
                            "第“%1$s”行变更单存在成组号“%2$s”，实施时间“%3$s”应等于成组主键行的实施时间“%4$s”。",
                            "EcoBomPlatFormQueryPlugin_23", "mmc-pdm-formplugin", new Object[0]),
                            Integer.valueOf(realSeq), groupNo, sdf.format(actTime), sdf.format(keyRowActTime)));
                    continue;
                }
            }
        }
        if (message.length() > 0) {
            getView().showTipNotification(message.toString());
            return false;
        }
        // 同一成组号需同时存在新增与失效的数据
        // 取其他未选择的成组号数据
        Map<String, Map<String, String>> typeMap = EcoUtils.getOtherGroupNos(updatePEntryIdSet, updateEcoEntryIdSet,
                noGroupNoEntryIdSet);
        if (typeMap != null) {
            // 变更方式为“新增”的成组号集合
            Map<String, String> addGroupNos = typeMap.get("A");
            // 将本次操作参与校验的成组号数据合并到其中
            EcoUtils.addToMap(addGroupNos, addMap);
            // 变更方式为“失效”的成组号集合
            Map<String, String> disableGroupNos = typeMap.get("E");
            // 将本次操作参与校验的成组号数据合并到其中
            EcoUtils.addToMap(disableGroupNos, disableMap);
        }
        // A group that has only additions among the selected and merged data must have stored
        // disabling entries under the same BOM, and the loop at 260 applies the reverse rule.
        for (Map.Entry<String, String> addEntrys : addMap.entrySet()) {
            String keyString = addEntrys.getKey();
            if (disableMap.containsKey(keyString)) {
                continue;
            }
            Long pentryid = PlatformUtils.getEcoBomId(keyString);
            String groupNo = PlatformUtils.getGroupNo(keyString);
            // The row index comes from rowMap, which holds the last selected row for each
            // pentryId, so the reported row and its ecobomid may belong to another row under the
            // same parent entry rather than to this group number.
            int rowIndex = rowMap.get(pentryid).intValue();
            Long ecoBomId = getLongValue("ecobomid", rowIndex);
            Set<Long> inValidGroupNoRowIdSet = PlatFormQueryDataHelper.getEcoBomEntryAllGroupNoData(ecoBomId, groupNo,
                    "E");
            if (inValidGroupNoRowIdSet != null && !inValidGroupNoRowIdSet.isEmpty() && noGroupNoEntryIdSet != null
                    && !noGroupNoEntryIdSet.isEmpty()) {
                // Selected rows whose group number was cleared are removed from the stored
                // entries, so a stale stored group number cannot satisfy the add/disable pairing.
                // The set returned by the helper is changed in place.
                inValidGroupNoRowIdSet.removeAll(noGroupNoEntryIdSet);
            }
            if (inValidGroupNoRowIdSet == null || inValidGroupNoRowIdSet.isEmpty()) {
                message.append(String.format(
                        ResManager.loadKDString("第“%1$s”行数据的成组号“%2$s”没有同时存在新增与失效的组件数据。",
                                "EcoBomPlatFormQueryPlugin_24", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(rowIndex + 1), groupNo));
            }
        }
        for (Map.Entry<String, String> disableEntrys : disableMap.entrySet()) {
            String keyString = disableEntrys.getKey();
            if (addMap.containsKey(keyString)) {
                continue;
            }
            Long pentryid = PlatformUtils.getEcoBomId(keyString);
            String groupNo = PlatformUtils.getGroupNo(keyString);
            int rowIndex = rowMap.get(pentryid).intValue();
            Long ecoBomId = getLongValue("ecobomid", rowIndex);
            Set<Long> validGroupNoRowIdSet = PlatFormQueryDataHelper.getEcoBomEntryAllGroupNoData(ecoBomId, groupNo,
                    "A");
            if (validGroupNoRowIdSet != null && !validGroupNoRowIdSet.isEmpty() && noGroupNoEntryIdSet != null
                    && !noGroupNoEntryIdSet.isEmpty()) {
                validGroupNoRowIdSet.removeAll(noGroupNoEntryIdSet);
            }
            if (validGroupNoRowIdSet == null || validGroupNoRowIdSet.isEmpty()) {
                message.append(String.format(
                        ResManager.loadKDString("第“%1$s”行数据的成组号“%2$s”没有同时存在新增与失效的组件数据。",
                                "EcoBomPlatFormQueryPlugin_24", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(rowIndex + 1), groupNo));
            }
        }
        if (message.length() > 0) {
            getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
}
