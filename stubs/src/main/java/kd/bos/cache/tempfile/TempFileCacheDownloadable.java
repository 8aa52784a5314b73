// Stand-in for the host platform's temporary file cache: files kept in memory by config key and id.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;

public class TempFileCacheDownloadable implements TempFileCache {
    private static final String CONFIG_KEY = "tempfile";
    private final Map<String, Content> files = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String id = UUID.randomUUID().toString().replace("-", "");
            // timeoutSeconds is not used: a file stays in this map as long as the object lives,
            // whereas the platform's cache drops it after the timeout.
            files.put(CONFIG_KEY + "/" + id, new Content(name, in.readAllBytes()));
            return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id + "&name="
                    + URLEncoder.encode(name, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Content get(String configKey, String id) {
        return files.get(configKey + "/" + id);
    }

    public static class Content {
        private final String name;
        private final byte[] data;

        public Content(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
