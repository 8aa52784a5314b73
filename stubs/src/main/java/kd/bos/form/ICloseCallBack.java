// Stand-in for the host platform's receiver of a closed child form.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    default void closedCallBack(ClosedCallBackEvent e) {
    }
}
