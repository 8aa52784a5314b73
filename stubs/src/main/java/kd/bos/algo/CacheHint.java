// Stand-in for the host platform's DataSet cache options (none are needed in memory).
package kd.bos.algo;

public class CacheHint {
    private int timeout;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
