// Stand-in for the host platform's operation message: the record it is about and the text.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final Object pkValue;
    private final String title;
    private final String message;

    public OperateInfo(Object pkValue, String title, String message) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
