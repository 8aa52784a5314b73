// Stand-in for the host platform's id generator: the store's sequence.
package kd.bos.id;

public class ID {
    public static long genLongId() {
        return kd.bos.host.Store.nextId();
    }
}
