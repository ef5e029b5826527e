/*
 * Defines the terminal contract and two helpers. DevQueue is a bounded queue that can serve as a
 * buffer pool by allocating when it is empty. Connection is a pair of such queues, where put feeds
 * tx and get drains rx.
 */
package com.daltavia.vpn.impl.dev;

import com.daltavia.vpn.Ethernet;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public interface Terminal extends Ethernet.Port
{
    public class Connection
    {
        public final DevQueue<ByteBuffer> rx, tx;

        public static Connection create(int queue)
        { return new Connection(DevQueue.createBufferQueue(queue),
                DevQueue.createBufferQueue(queue)
        ); }

        /**
         * This shares the same two queues: the argument order matches the (tx, rx) constructor, so
         * nothing is swapped.
         */
        public Connection(Connection conn)
        { this(conn.tx, conn.rx); }

        public Connection(DevQueue<ByteBuffer> tx, DevQueue<ByteBuffer> rx)
        {
            this.tx = tx;
            this.rx = rx;
        }

        /**
         * This waits up to Integer.MAX_VALUE seconds and returns null on interrupt or timeout.
         */
        public ByteBuffer get()
        { return this.rx.poll(Integer.MAX_VALUE); }

        public boolean isAlive()
        { return true; }

        public void put(ByteBuffer frame)
        { this.tx.put(frame); }
    }

    public static class DevQueue<T>
    {
        private ArrayBlockingQueue<T> cache;
        private Supplier<T> supplier;

        public static DevQueue<ByteBuffer> createBufferQueue(int queue)
        { return new DevQueue<>(queue); }

        /**
         * In pool form, get() allocates a new direct buffer whenever the queue is empty, so the
         * queue size limits only how many buffers are kept, not how many exist.
         */
        public static DevQueue<ByteBuffer> createBufferQueue(int queue, int capacity)
        { return new DevQueue<>(queue, () -> ByteBuffer.allocateDirect(capacity)); }

        public static DevQueue<Runnable> createTaskQueue(int queue)
        { return new DevQueue<>(queue); }

        /**
         * Without a real supplier, get() returns null when the queue is empty.
         */
        DevQueue(int queue)
        { this(queue, () -> null); }

        DevQueue(int queue, Supplier<T> supplier)
        {
            this.cache = new ArrayBlockingQueue<>(queue);
            this.supplier = supplier;
        }

        public T get()
        {
            T b = this.cache.poll();
            if (b == null)
                b = this.supplier.get();
            return b;
        }

        /**
         * This never blocks; it returns false and does not keep the item when the queue is full.
         */
        public boolean offer(T buf)
        { return this.cache.offer(buf); }

        public T poll(int seconds)
        {
            try {
                return this.cache.poll(seconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {}
            return null;
        }

        /**
         * This blocks while the queue is full; an interrupt abandons the item and clears the
         * thread's interrupt flag.
         */
        public void put(T buf)
        {
            try {
                this.cache.put(buf);
            } catch (InterruptedException e) {}
        }

        /**
         * This retries after each interrupt, so it returns only once an item arrives.
         */
        public T take()
        {
            for (;;)
                try {
                    return this.cache.take();
                } catch (InterruptedException e) {}
        }
    }

    public DevQueue<ByteBuffer> cache();
}
