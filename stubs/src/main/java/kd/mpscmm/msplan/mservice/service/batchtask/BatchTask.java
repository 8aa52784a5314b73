// Stand-in for the planning application's distributed batch task: runs each event in turn through the registered class.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class BatchTask {
    private final String name;
    private final String calcId = UUID.randomUUID().toString().replace("-", "");
    private final List<Map<String, Object>> events = new ArrayList<>();
    private Class<?> bizClass;

    private BatchTask(String name) {
        this.name = name;
    }

    public static BatchTask create(String name) {
        return new BatchTask(name);
    }

    public String getCalcId() {
        return calcId;
    }

    public void setQueueName(String queueName) {
    }

    public void setTimeOut(long millis) {
    }

    /** The class that runs one event: it has a public no-argument constructor and implements Consumer of the event map. */
    public void registBizClass(Class<?> bizClass) {
        this.bizClass = bizClass;
    }

    public void addEvent(Map<String, Object> event) {
        events.add(event);
    }

    @SuppressWarnings("unchecked")
    public void startTask() {
        for (Map<String, Object> event : events) {
            try {
                ((Consumer<Map<String, Object>>) bizClass.getDeclaredConstructor().newInstance()).accept(event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + ": " + bizClass, e);
            }
        }
    }

    public void terminate() {
        events.clear();
    }
}
