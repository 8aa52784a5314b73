// Stand-in for the host platform's temporary file cache: files kept in memory, reached by a url.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);
}
