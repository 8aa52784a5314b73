// Stand-in for the host platform's grid control: selected rows and focus kept in a GridState.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    public static class GridState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }

    protected final GridState gridState = new GridState();

    public GridState getEntryState() {
        return gridState;
    }

    public int[] getSelectRows() {
        return gridState.selectedRows.clone();
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        gridState.selectedRows = rows == null ? new int[0] : rows.clone();
        gridState.focusRow = focusRow;
    }

    public void clearEntryState() {
        selectRows(new int[0], -1);
    }

    /**
     * The field key is ignored in this stub and only the focus row moves, whereas the platform's
     * grid focuses that field's cell.
     */
    public void focusCell(int row, String fieldKey) {
        gridState.focusRow = row;
    }

    /** Shown with the control, as the rows it paints. */
    public void setRowBackcolor(String color, int[] rows) {
        if (rows.length == 0) {
            state.remove("backcolor " + color);
        } else {
            state.put("backcolor " + color, java.util.Arrays.toString(rows));
        }
    }

    /**
     * Empty body in this stub, so the styles are dropped, unlike the platform's grid, which
     * applies them to the given cells.
     */
    public void setCellStyle(List<CellStyle> styles) {
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listen(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        listen(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(listener);
    }
}
