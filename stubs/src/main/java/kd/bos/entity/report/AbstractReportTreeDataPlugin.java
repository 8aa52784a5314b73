// Stand-in for the host platform's tree report query plug-in: gives the report's rows as tree nodes.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {
    private ReportQueryParam queryParam;

    public abstract List<TreeNode> query(ReportQueryParam param, String parentId) throws Throwable;

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
