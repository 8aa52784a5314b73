/*
 * After the transaction, it collects the entry ids from the updateids variable and the ids of the
 * cards in the operation. It passes both to updateMuluser with an empty user list.
 */
package kd.mmc.pdm.opplugin.workcard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mmc.pdm.common.workcard.ToolRequireCardUpdateStatus;

/**
 * 工艺装备需求卡--取消分配：清空所选分录行（updateids，"id@@id"）的维护人员
 */
public class ToolRequireCardUnassignOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String updateIds = this.getOption().getVariableValue("updateids");
		// A blank variable means no entries were chosen, so nothing is updated.
		if (StringUtils.isBlank(updateIds)) {
			return;
		}
		Set<Object> entryIds = new HashSet<>(16);
		for (String entryId : updateIds.split("@@")) {
			// Each part must be a number once trimmed: "101@@ 102" gives 101 and 102, while an
			// empty or non-numeric part throws NumberFormatException.
			entryIds.add(Long.valueOf(entryId.trim()));
		}
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject card : e.getDataEntities()) {
			// The cast requires each card's primary key to be a Long.
			ids.add((Long) card.getPkValue());
		}
		ToolRequireCardUpdateStatus.updateMuluser(ids, entryIds, new ArrayList<>());
	}
}
