/* Stand-in for the GCache library: holds the cache entry type (stubs/, not the real SDK). */
package io.ganguo.app.gcache.interfaces;

public interface Cache {

    /** Bytes that expire cacheTime milliseconds after the entry is made. */
    class Entry {
        private final byte[] data;
        private final long expiresAt;

        public Entry(byte[] data, int cacheTime) {
            this.data = data;
            this.expiresAt = System.currentTimeMillis() + cacheTime;
        }

        public byte[] getData() {
            return data;
        }

        public long getExpiresAt() {
            return expiresAt;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
