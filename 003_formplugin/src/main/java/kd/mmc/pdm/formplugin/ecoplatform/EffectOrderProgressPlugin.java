/*
 * Runs a modal progress window that queues a background comparison task and reports on it through
 * the page cache. On bind, start reads the selected entry ids, the row count and the change type
 * from the show parameters, seeds the cache keys, starts the progress bar and hands one task to a
 * single-thread pool. Each onProgress poll reads the stop flag, exception text, percent, row count
 * and step title from the cache to set the bar, label and text. Closing before completion asks for
 * confirmation, and the confirm callback sets the stop flag that the poll reads.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 影响范围-进度条
 *
 */
public class EffectOrderProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * The pool is static and fixed at one thread, so every instance of this form shares it, and a
     * second window's task waits until the first one finishes.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("EffectOrderProgressPlugin", 1);
    private static final Log logger = LogFactory.getLog(EffectOrderProgressPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
    	//任务终止标志
    	String startProgress = getPageCache().get("opProgressStop");
    	// A blank stop flag means start has not yet seeded the cache, so the bar shows zero and
    	// the not-started text.
    	if (StringUtils.isBlank(startProgress)) {
    		e.setProgress(0);
            e.setText(ResManager.loadKDString(" 未开始 ", "EffectOrderProgressPlugin_0", "mmc-pdm-formplugin", new Object[0]));
    		return;
    	}
    	int progress = 0;
        String text = ResManager.loadKDString("进行中。", "EffectOrderProgressPlugin_1", "mmc-pdm-formplugin", new Object[0]);

        //捕获异常
    	String bfException = getPageCache().get("opexception");
		// Any non-empty exception text ends the poll with an error tip and sets bfexceptionTag to
		// 1, which lets beforeClosed close the window without asking for confirmation.
		if (!kd.bos.util.StringUtils.isEmpty(bfException) ) {
			setProgressTip(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。", "EffectOrderProgressPlugin_2", "mmc-pdm-formplugin", new Object[0]));
			e.setText(ResManager.loadKDString("出现异常 ", "EffectOrderProgressPlugin_3", "mmc-pdm-formplugin", new Object[0]));

			getPageCache().put("bfexceptionTag", "1");
			logger.info("获取工单差异出现异常：" + bfException);
	    	return;
    	}
		
		String cacheProgress = getPageCache().get("opProgressPro");
		if (StringUtils.isNotBlank(cacheProgress)) {
			progress = Integer.parseInt(cacheProgress);
		}
		// Progress is capped at 99 and the window closes through complete, which sets iscomplete
		// so that beforeClosed does not prompt.
		if (progress >= 100) {
			progress = 99;
			text = ResManager.loadKDString(" 完成 ", "EffectOrderProgressPlugin_4", "mmc-pdm-formplugin", new Object[0]);
			complete();
		}
        // Stop flag 1, set by confirmCallBack, is checked after the percent, so the cancelled text
        // replaces the in-progress or done text.
        if ("1".equals(startProgress)) {
            text = ResManager.loadKDString("已取消执行。", "EffectOrderProgressPlugin_5", "mmc-pdm-formplugin", new Object[0]);
            e.setText(text);
            setProgressTip(ResManager.loadKDString("当前任务已终止。", "EffectOrderProgressPlugin_6","mmc-pdm-formplugin", new Object[0]));
            return;
        }

        String numStr = getPageCache().get("dealnum");
        String stepTitleName = getPageCache().get("steptitlename");
        int num = numStr == null ? 0 : Integer.parseInt(numStr);
        // Integer arithmetic gives the number of rows done: with dealnum 8 and progress 50 this is
        // 8*50/100 = 4, shown as 4/8; with 7 rows and progress 50 it truncates to 3.
        int indexNum = (num * progress / 100);
        // A non-empty step title in the cache is shown in place of the computed count.
        if (kd.bos.util.StringUtils.isEmpty(stepTitleName)) {
        	stepTitleName = String.format(ResManager.loadKDString("处理进度：%1$s/%2$s。", "EffectOrderProgressPlugin_7",
        			"mmc-pdm-formplugin", new Object[0]), indexNum, num);
        }
        setProgressTip(stepTitleName);

        e.setProgress(progress);
        e.setText(text);
    }

    private void start() {
        IFormView parentView = getView().getParentView();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // 获取主界面的选中行
        JSONArray entrys = (JSONArray)params.get("entrys");
        String rowSize = (params.get("rowSize")).toString();
        // With no selected entries the window closes at once, before any cache key is seeded or
        // any task is queued.
        if (entrys == null || entrys.isEmpty()) {
        	complete();
            return;
        }
        String changeType = params.get("changeType").toString();
        Set<Long> ecoEntryIdSet = PlatformUtils.jsonArrayToSet(entrys);
        // 影响范围生成，记录行
        getView().getPageCache().put("dealnum", rowSize);
        // The exception text and step title are cleared so that values left from an earlier run in
        // this page cache are not shown.
        getView().getPageCache().put("opexception", "");
		getView().getPageCache().put("steptitlename", "");

        ProgressBar progressBar = (ProgressBar) getView().getControl("progressbarap");
        progressBar.setPercent(0, ResManager.loadKDString("开始分析差异。", "EffectOrderProgressPlugin_8","mmc-pdm-formplugin", new Object[0]));
        // Stop flag 0 tells onProgress that the run has started, and bfexceptionTag 0 makes
        // beforeClosed ask before an early close.
        getPageCache().put("opProgressStop", "0");
        getPageCache().put("opProgressPro", "0");
        getPageCache().put("bfexceptionTag", "0");
        progressBar.start();
        progressBar.run(true);

        String pageId = getView().getPageId();
        String parentPageId = parentView.getPageId();
        setProgressTip(String.format(ResManager.loadKDString("处理进度：0/%1$s。", "EffectOrderProgressPlugin_9",
        		"mmc-pdm-formplugin", new Object[0]), rowSize));
        // Change type A queues the stock difference task and B queues the manufacturing BOM task,
        // each given the request context and both page ids; for any other value no task is queued.
        if ("A".equals(changeType)) {
        	// A库存单据字段差异
        	MyTaskGetStockDiffData myTask = new MyTaskGetStockDiffData(RequestContext.get(), pageId, parentPageId, ecoEntryIdSet);
            threadPool.execute(myTask);
        } else if ("B".equals(changeType)) {
        	// B生产制造BOM
        	MyTaskGetManftechDiffData myTask = new MyTaskGetManftechDiffData(RequestContext.get(), pageId, parentPageId, ecoEntryIdSet);
            threadPool.execute(myTask);
        }
    }

    /**
     * 关闭进度条
     */
    private void complete() {
    	getPageCache().put("iscomplete", "1");
        getView().close();
    }

    /**
     * 设置进度条提示文本
     * 
     * @param tip 进度信息
     */
	private void setProgressTip(String tip) {
		Label lblTip = (Label) this.getControl("lblprogress");
		lblTip.setText(tip);
	}

	@Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean finished = "1".equals(getPageCache().get("iscomplete"));
        // Confirmation is asked only when the run is unfinished, not already confirmed and has
        // recorded no exception; the close is cancelled until the user answers.
        if (!finished
        		&& !"1".equals(getPageCache().get("afterconfirm"))
        		&& "0".equals(getPageCache().get("bfexceptionTag"))) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
            getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续退出？", "EffectOrderProgressPlugin_10",
            		"mmc-pdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, listener);
            e.setCancel(true);
            return;
        }
        // After a confirmed exit the window closes without copying the exception text to the
        // parent.
        if ("1".equals(getPageCache().get("afterconfirm"))) {
        	return;
        }
        // Otherwise the exception text, empty or not, is copied into the parent page's cache under
        // the same opexception key.
        getView().getParentView().getPageCache().put("opexception", getPageCache().get("opexception"));
        
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkContinue".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any answer other than No counts as confirming: afterconfirm makes the next
            // beforeClosed skip the prompt, and stop flag 1 is what onProgress reports as
            // cancelled.
            if (!MessageBoxResult.No.equals(result)) {
            	// 确认退出，终止任务
                getPageCache().put("afterconfirm", "1");
                getPageCache().put("opProgressStop","1");
                getView().close();
            }
        }
    }
    
}
