/* Stand-in for the GCache library: builds a memory map over one file per key in the root directory (stubs/, not the real SDK). */
package io.ganguo.app.gcache;

import io.ganguo.app.gcache.interfaces.Cache;
import io.ganguo.app.gcache.interfaces.GCache;
import io.ganguo.app.gcache.transcoder.StringTranscoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CacheBuilder {

    private StringTranscoder transcoder;
    private File root;

    public static CacheBuilder newBuilder() {
        return new CacheBuilder();
    }

    public CacheBuilder withTranscoder(StringTranscoder transcoder) {
        this.transcoder = transcoder;
        return this;
    }

    public CacheBuilder withCacheRootDirectory(File root) {
        this.root = root;
        return this;
    }

    /** Size limits and the default time are accepted but not enforced: every entry carries its own time. */
    public CacheBuilder maxDiskUsageBytes(long bytes) {
        return this;
    }

    public CacheBuilder maxMemoryUsageBytes(long bytes) {
        return this;
    }

    public CacheBuilder defaultCacheTime(int cacheTime) {
        return this;
    }

    public GCache build() {
        root.mkdirs();
        return new FileCache(root, transcoder);
    }

    /** Each file holds the expiry time (a long) followed by the data. */
    private static class FileCache implements GCache {
        private final Map<String, Cache.Entry> entries = new HashMap<String, Cache.Entry>();
        private final File root;
        private final StringTranscoder transcoder;

        FileCache(File root, StringTranscoder transcoder) {
            this.root = root;
            this.transcoder = transcoder;
        }

        @Override
        public synchronized void putEntry(String key, Cache.Entry entry) {
            entries.put(key, entry);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)))) {
                out.writeLong(entry.getExpiresAt());
                out.write(entry.getData());
            } catch (IOException e) {
                // kept in memory only
            }
        }

        @Override
        public Object get(String key) {
            Cache.Entry entry = getEntry(key);
            return entry == null ? null : transcoder.decode(entry.getData());
        }

        @Override
        public synchronized Cache.Entry getEntry(String key) {
            Cache.Entry entry = entries.get(key);
            if (entry == null) {
                entry = load(file(key));
            }
            if (entry == null || entry.isExpired()) {
                entries.remove(key);
                file(key).delete();
                return null;
            }
            entries.put(key, entry);
            return entry;
        }

        @Override
        public synchronized void clear() {
            entries.clear();
            File[] files = root.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }

        private File file(String key) {
            return new File(root, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
        }

        /** null when the file is missing, unreadable or expired. */
        private Cache.Entry load(File f) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                long left = in.readLong() - System.currentTimeMillis();
                return left > 0 ? new Cache.Entry(in.readAllBytes(), (int) left) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }
}
