/*
 * Runs an external tapd helper process for one or two device names and pumps frames between the
 * process pipes and a Connection. The constructor picks the first executable helper and closes any
 * live terminal registered under the same names. It then starts the process and records itself by
 * name in a shared static map. start() launches two virtual threads: one reads length-prefixed
 * frames from the process output into the connection's tx queue, and the other writes frames from
 * its rx queue to the process input. Either thread ending calls close(), which unregisters this
 * terminal and kills the process.
 */
package com.daltavia.vpn.impl.dev;

import com.daltavia.vpn.Ethernet;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TAPTerminal implements Terminal, Closeable
{
    /**
     * Shared by all instances: it maps each device name to the terminal running it, so a newer
     * terminal can replace an older one and the shutdown hook can reach every process.
     */
    private static final ConcurrentHashMap<Object, TAPTerminal> devices = new ConcurrentHashMap<>();

    private static final Logger              logger = LoggerFactory.getLogger("TapDevice");
    private              Ethernet.Stat       stat;
    private              List<String>        arguments;
    private              Terminal.DevQueue<ByteBuffer> cache;
    private              Process             device;

    public TAPTerminal(int queue, Ethernet.Stat stat, String ...dev) throws IOException
    {
        if (dev.length < 1 || dev.length > 2)
            throw new IllegalArgumentException("bad dev " + Arrays.asList(dev));

        arguments = new ArrayList<>();
        // The copy in the working directory wins over the system path; if neither is executable
        // the constructor fails before any pool or process exists.
        Optional<String> exec = Arrays.asList("./tapd", "/usr/libexec/tapd").stream()
                .filter(f -> new File(f).canExecute())
                .findFirst();

        if (exec.isEmpty())
            throw new FileNotFoundException();

        this.cache = Terminal.DevQueue.createBufferQueue(queue, MAX_FRAME_LENGTH + Integer.BYTES);
        this.stat = stat;

        arguments.add(exec.get());

        for (String d : dev) {
            arguments.add(d);
            // A live terminal bound to this name is closed, which kills its process; a dead one is
            // left in the map and overwritten at registration.
            TAPTerminal p = devices.get(d);
            if (p != null && p.isAlive())
                p.close();
        }

        ProcessBuilder pb = new ProcessBuilder(arguments.toArray(new String[0]));
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        if (dev.length > 1) {
            pb.environment().put("TAPD_EMBED", "1");
            pb.environment().put("TAPD_THREAD", "1");
        }

        this.device = pb.start();

        for (String d : dev)
            logger.info("Device Attach " + d);

        // Registration comes last; if pb.start throws, names whose old terminal was closed above
        // stay unmapped.
        for (String d : dev)
            devices.put(d, this);
    }

    public DevQueue<ByteBuffer> cache()
    { return this.cache; }

    public void close()
    {
        // removeIf is true only while some entry still maps to this instance, so a repeated close
        // neither kills again nor logs twice; the exit code is logged once the process has exited.
        if (devices.values().removeIf(t -> t == this)) {
            device.destroyForcibly()
                    .onExit()
                    .whenComplete((p, e)
                            -> logger.info("{} Exit code {}",
                            arguments.toString(), p.exitValue()));
        }
    }

    // Unwraps the buffered process pipes to reach the underlying file streams
    private <T> T getPeer(Class<T> clazz) throws Exception
    {
        // A dead process throws here, so a pump thread ends through its catch block and calls
        // close().
        if (!isAlive())
            throw new IOException();

        if (clazz == FileInputStream.class) {
            Field f = FilterInputStream.class.getDeclaredField("in");
            // The field is protected, so access must be forced; if the runtime refuses, the
            // exception ends the pump thread.
            f.setAccessible(true);
            return clazz.cast(f.get(device.getInputStream()));
        }
        else if (clazz == FileOutputStream.class) {
            Field f = FilterOutputStream.class.getDeclaredField("out");
            f.setAccessible(true);
            return clazz.cast(f.get(device.getOutputStream()));
        }
        return null;
    }

    public Ethernet.Stat getStat()
    { return this.stat; }

    public boolean isAlive()
    { return this.device.isAlive(); }

    public Terminal start(Connection connection)
    {
        // Frames are exchanged with the device as a 4-byte length followed by the payload
        Thread.startVirtualThread(() -> {
            try (FileChannel is = getPeer(FileInputStream.class).getChannel()) {
                while (connection.isAlive()) {
                    // Each frame takes a pooled buffer of MAX_FRAME_LENGTH + 4 bytes, and only the
                    // 4-byte length is read first.
                    ByteBuffer frame = this.cache.get().clear();
                    frame.limit(Integer.BYTES);
                    while (frame.hasRemaining() && is.read(frame) != -1);

                    // An empty read means end of stream; a header of 1 to 3 bytes passes this
                    // check, getInt then throws, and that also ends the loop.
                    if (!frame.flip().hasRemaining())
                        break;

                    int len = frame.getInt();
                    // An oversized length stops the reader and closes the terminal instead of
                    // skipping bytes.
                    if (len > MAX_FRAME_LENGTH)
                        break;

                    // A zero-length record has no payload, so the buffer returns to the pool and
                    // reading goes on.
                    if (len == 0) {
                        this.cache.offer(frame);
                        continue;
                    }
                    // The limit covers prefix plus payload; for example, len 60 reads until
                    // position 64.
                    frame.limit(len + Integer.BYTES);
                    while (frame.hasRemaining() && is.read(frame) != -1);

                    // End of stream inside the payload: the frame is incomplete.
                    if (frame.hasRemaining())
                        break;

                    // A short frame is still read in full so the next header lines up, then it is
                    // dropped.
                    if (len < MIN_FRAME_LENGTH) {
                        this.cache.offer(frame);
                        continue;
                    }

                    // flip gives position 0 and limit 4 + len, so the consumer receives the prefix
                    // with the payload and now owns the buffer.
                    connection.put(frame.flip());
                }
            } catch (ClosedChannelException | EOFException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            close();
        });
        Thread.startVirtualThread(() -> {
            try (FileChannel os = getPeer(FileOutputStream.class).getChannel()) {
                while (connection.isAlive()) {
                    // This waits on the rx queue and gives null on timeout or interrupt, which
                    // just loops again.
                    ByteBuffer frame = connection.get();

                    if (frame == null)
                        continue;

                    // The buffer must sit at its 4-byte length prefix, as the reader produces it;
                    // getInt moves past that prefix.
                    int len = frame.getInt();
                    // A frame is written only if its declared length is in range and equals the
                    // bytes after the prefix (len 60 needs remaining 60); otherwise it is silently
                    // skipped.
                    if (len <= MAX_FRAME_LENGTH && len >= MIN_FRAME_LENGTH && frame.remaining() == len) {
                        // rewind restores position 0 so the prefix is written as well; the loop
                        // covers partial writes.
                        frame.rewind();
                        while (frame.hasRemaining())
                            os.write(frame);
                    }
                    // Every received buffer, written or not, goes back to this pool; offer
                    // discards it when the pool is full.
                    this.cache.offer(frame);
                }
            } catch (ClosedChannelException | EOFException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            close();
        });
        return this;
    }

    /**
     * This is the largest length a prefix may announce; pooled buffers add 4 bytes for the prefix.
     */
    public static final int MAX_FRAME_LENGTH = 65553;
    /**
     * Frames shorter than 20 bytes are dropped in both directions.
     */
    public static final int MIN_FRAME_LENGTH = 14 + 6;

    static {
        // This runs at JVM exit and kills each live registered helper directly, bypassing close(),
        // so no entries are removed and no exit codes are logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> devices.values().forEach(d -> {
            if (d.isAlive()) {
                d.device.destroyForcibly();
            }
        })));
    }
}
