/*
 * Stops entry rows marked as system preset from being deleted in the field update form. Before a
 * deleteentry operation runs, it reads the entrysysdefault flag of each selected row in
 * entryentity and cancels the whole operation if any of those flags is set.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *
 * @see <b>Description 研发协同平台更新字段编辑界面批量插件。 </b>
 */
public class EcoUpdateStockFieldEditPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(EcoUpdateStockFieldEditPlugin.class);

	/**
	 * 业务对象
	 */
	private static final String FIELD_OBJECTENTITY = "bizobject";
	/**
	 * 系统预置
	 */
	private static final String FIELD_SYSDEFALUT = "sysdefault";
	/**
	 * 字段编号
	 */
	private static final String FIELD_FIELDNUMBER = "fieldnumber";
	/**
	 * 字段名称
	 */
	private static final String FIELD_FIELDNAME = "fieldname";
	/**
	 * 实体更新系统预置
	 */
	private static final String FIELD_ENTRYSYSDEFALUT = "entrysysdefault";
	/**
	 * 实体分录标识
	 */
	private static final String KEY_ENTRYENTITY = "entryentity";

	/**
	 * RegisterListener
	 * {@link AbstractFormPlugin#registerListener(java.util.EventObject)}
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	/**
	 * AfterCopyData
	 * {@link AbstractFormPlugin#afterCopyData(java.util.EventObject)}
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
	}

	@Override
	public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
		super.beforeDeleteEntry(e);
	}

	/**
	 * BeforeDoOperation
	 * {@link AbstractFormPlugin#beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs)}
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		// The operation key is compared ignoring case, so DeleteEntry and DELETEENTRY are caught
		// as well.
		if ("deleteentry".equalsIgnoreCase(operateKey)) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl(KEY_ENTRYENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			// Every selected row is checked without stopping at the first match, so the tip is
			// shown once for each preset row. The cancel applies to the whole operation: with rows
			// 0 and 2 selected and only row 2 preset, row 0 is kept as well.
			for (int i = 0; i < selectRows.length; i++) {
				int rowIndex = selectRows[i];
				Boolean sysdefault = (Boolean) this.getModel().getValue(FIELD_ENTRYSYSDEFALUT, rowIndex);
				// 系统预置的，不允许删除
				if(sysdefault){
					String msg = ResManager.loadKDString("系统预置的数据，不允许删除。", "EcoUpdateStockFieldEditPlugin_0",
                            "mmc-pdm-formplugin", new Object[0]);
					getView().showTipNotification(msg);
					e.setCancel(true);
				}
			}
		}
	}
}
