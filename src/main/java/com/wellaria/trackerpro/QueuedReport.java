/*
 * Holds one report taken from the queue: its row id, its destination, its ready-to-send bytes and
 * the id as text.
 */
package com.wellaria.trackerpro;

class QueuedReport {
    public long id;
    public int dest;
    public byte[] data;
    public byte[] formattedId;

    QueuedReport(long id, int dest, byte[] data, byte[] formattedId) {
        this.id = id;
        this.dest = dest;
        this.data = data;
        this.formattedId = formattedId;
    }

    /**
     * Returns true for every report.
     */
    public boolean hasLocation() {
        return true;
    }
}
