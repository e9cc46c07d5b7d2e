/* Stand-in for the GCache library: turns stored bytes back into a String (stubs/, not the real SDK). */
package io.ganguo.app.gcache.transcoder;

public class StringTranscoder {

    /** Uses the platform default charset, as the callers' getBytes() does. */
    public String decode(byte[] data) {
        return new String(data);
    }
}
