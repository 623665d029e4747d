/*
 * Holds a name, a byte array and a long timestamp in final fields.
 */
package net.ralbezo.live;

public final class PayloadEntry {

    public final String name;
    public final byte[] data;
    public final long timestamp;

    public PayloadEntry(String name, byte[] data, long timestamp) {
        this.name = name;
        this.data = data;
        this.timestamp = timestamp;
    }
}
