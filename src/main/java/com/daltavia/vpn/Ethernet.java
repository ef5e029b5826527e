/*
 * Defines the shared pieces of the virtual Ethernet. A Port is what a Device hands back to Main,
 * which polls its Stat counters and starts the device again once isAlive turns false. SwitchPort
 * wraps a device-specific endpoint P and counts traffic in the port's Stat on received, send and
 * drop. It leaves the actual write and the removal to subclasses through doSendImpl and
 * doCloseImpl. MAC holds the address bytes with value equality, so it can key a map of learned
 * addresses.
 */
package com.daltavia.vpn;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public interface Ethernet {
    enum PortMode {
        HYBRID, VLAN
    }

    interface Port {
        Stat getStat();

        boolean isAlive();
    }

    /**
     * Counters shared across threads: rp, tp and dp go up by one per frame received, sent or
     * dropped, while rx, tx and dx add the frame's remaining bytes. extra, when set, supplies
     * additional report lines that Main prints sorted.
     */
    class Stat {
        public final AtomicLong dp = new AtomicLong();
        public final AtomicLong dx = new AtomicLong();
        public Supplier<List<String>> extra;
        public final AtomicLong rp = new AtomicLong();
        public final AtomicLong rx = new AtomicLong();
        public final AtomicLong tp = new AtomicLong();
        public final AtomicLong tx = new AtomicLong();
    }

    abstract class SwitchPort<P> implements Port {
        private final Device dev;
        public final SocketAddress addr;
        public final MAC mac;
        public volatile PortMode mode = PortMode.HYBRID;
        public final P port;
        /**
         * -1 means close has not been called yet.
         */
        private volatile long timestamp = -1;
        public volatile int vlan;

        public SwitchPort(P port, SocketAddress addr, MAC mac, Device dev) {
            this.dev = dev;
            this.port = port;
            this.addr = addr;
            this.mac = mac;
        }

        /**
         * Removal is deferred: the first call only records the time, and doCloseImpl runs on a
         * later call made more than 30,000 ms after it. For example, close at t=0, another at t=10
         * s does nothing, and one at t=31 s removes the port.
         */
        public void close() {
            if (timestamp == -1) {
                timestamp = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - timestamp > 30000) {
                doCloseImpl();
            }
        }

        protected abstract void doCloseImpl();

        protected abstract void doSendImpl(ByteBuffer frame) throws IOException;

        public SwitchPort<P> drop(ByteBuffer frame) {
            if (isAlive()) {
                getStat().dx.addAndGet(frame.remaining());
                getStat().dp.addAndGet(1);
            }
            return this;
        }

        public SwitchPort<P> received(ByteBuffer frame) {
            if (isAlive()) {
                getStat().rx.addAndGet(frame.remaining());
                getStat().rp.addAndGet(1);
            }
            return this;
        }

        /**
         * len is taken before doSendImpl because writing drains the frame's remaining bytes. A
         * failed write or a dead port leads to close(), so repeated sends to a dead port end in
         * its removal once the grace period has passed.
         */
        public SwitchPort<P> send(ByteBuffer frame) {
            if (isAlive()) {
                try {
                    final int len = frame.remaining();
                    doSendImpl(frame);
                    getStat().tx.addAndGet(len);
                    getStat().tp.addAndGet(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    close();
                }
            } else {
                close();
            }
            return this;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("[").
                    append(dev.name()).append(":/").append(addr).
                    append("] = {mac: ").append(mac).
                    append(" vlan: ").append(vlan).append(" mode: ").append(mode).
                    append("}").
                    toString();
        }
    }

    public static class MAC {
        public final byte[] mac;

        public MAC(byte[] mac) {
            this.mac = mac;
        }

        /**
         * Reads exactly six bytes and advances the buffer's position, so two calls in a row read
         * the destination and then the source address of an Ethernet header.
         */
        public MAC(ByteBuffer mac) {
            this.mac = new byte[6];
            mac.get(this.mac);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof MAC &&
                    (obj == this || Arrays.equals(mac, ((MAC) obj).mac));
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(mac);
        }

        @Override
        public String toString() {
            // Prints lowercase, zero-padded hex pairs joined by colons. Masking with 0xFF keeps a
            // byte such as (byte) 0x80 from printing as ffffff80, and 0x0a gains its leading zero
            // to read 0a.
            final StringBuilder buf = new StringBuilder();
            for (byte b : mac) {
                if (buf.length() > 0) {
                    buf.append(':');
                }
                final String s = Integer.toHexString(b & 0xFF);
                if (s.length() < 2) {
                    buf.append('0');
                }
                buf.append(s);
            }
            return buf.toString();
        }
    }
}
