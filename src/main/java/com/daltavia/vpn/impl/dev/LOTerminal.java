package com.daltavia.vpn.impl.dev;

import com.daltavia.vpn.Ethernet;

import java.nio.ByteBuffer;

public class LOTerminal implements Terminal
{
    private Ethernet.Stat        stat;
    private Terminal.DevQueue<ByteBuffer> cache;
    private Terminal.Connection  conn;

    public LOTerminal(int queue, Ethernet.Stat stat, Terminal.Connection connection)
    {
        this.conn = connection;
        this.stat = stat;
        // room for the 4-byte length prefix in front of each frame
        this.cache = Terminal.DevQueue.createBufferQueue(queue, TAPTerminal.MAX_FRAME_LENGTH + Integer.BYTES);
    }

    public DevQueue<ByteBuffer> cache()
    { return this.cache; }

    public Ethernet.Stat getStat()
    { return this.stat; }

    public boolean isAlive()
    { return true; }

    public Connection normal()
    { return this.conn; }

    /**
     * The constructor takes (tx, rx), so passing rx first swaps the queues: what this side
     * receives is what the new connection sends.
     */
    public Connection twisted()
    { return new Connection(conn.rx, conn.tx); }
}
