/*
 * Starts the device chosen with -t (default lo) from those found through ServiceLoader, then loops
 * forever, printing traffic counters every retry seconds. When start returns null it exits; when
 * the port dies it starts the device again with the same argument list. Each device registers its
 * own options and may prepend -z to the arguments, so the command line is parsed again after every
 * start.
 */
package com.daltavia.vpn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class Main {

    public static void main(String[] args) throws Throwable {
        final ServiceLoader<Device> loader = ServiceLoader.load(Device.class);
        // toMap throws IllegalStateException if two devices report the same name. The -t value is
        // lowercased before lookup, so only lowercase names can match.
        final Map<String, Device> devices = loader.stream().
                map(s -> s.get()).
                collect(Collectors.toMap(d -> d.name(), d -> d));
        final List<String> arguments = new ArrayList<>(Arrays.asList(args));

        Options options = new Options();
        options.addOption("h", "help", false, "Show this information");
        options.addOption("t", "type", true, "Type of device (default lo): " + devices.keySet());
        options.addOption("r", "retry", true, "Retry timeout(s)");
        options.addOption("z", "quiet", false, "Hide statistics");

        // stopAtNonOption=true lets device-specific options pass this first parse without an
        // error; the device parses the full list itself.
        CommandLine cmd = new DefaultParser().parse(options, args, true);

        int retry = 3;
        if (cmd.hasOption("retry")) {
            // At least one second, which also keeps delta below at 1 or more, so the rate
            // divisions cannot divide by zero.
            retry = Math.max(1, Integer.parseInt(cmd.getOptionValue("retry")));
        }

        Supplier<Long> time = () -> TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long last_stamp = time.get();
        long last_rxv = 0, last_txv = 0, last_dxv = 0;
        boolean quiet = false;
        Ethernet.Port port = null;
        while (true) {
            if (port == null || !port.isAlive()) {
                Supplier<Ethernet.Port> usage = () -> {
                    new HelpFormatter().printHelp("wsnet", options);
                    return null;
                };
                // An unknown device and a start that printed usage (which returns null) both end
                // main.
                Device dev = devices.get(cmd.getOptionValue("type", "lo").toLowerCase());
                if (dev == null) {
                    usage.get();
                    return;
                }
                if ((port = dev.start(arguments, options, usage)) == null) {
                    return;
                }
                // Parsed again because start registered the device's options and may have
                // prepended -z to arguments. quiet is OR-ed, so once set it holds across restarts.
                cmd = new DefaultParser().parse(options, arguments.toArray(String[]::new), true);
                quiet |= cmd.hasOption("quiet");
                // The new port counts from zero, so the rates start from zero too.
                last_rxv = last_txv = last_dxv = 0;
            }

            final Ethernet.Stat stat = port.getStat();

            long current_stamp;
            // Sampled only after at least retry seconds. Each rate is a byte delta divided by
            // elapsed seconds: rx rising from 4,000 to 10,000 over 3 s reports 2,000/s.
            if (!quiet && (current_stamp = time.get()) - last_stamp >= retry) {
                long rxv = stat.rx.get(), txv = stat.tx.get();
                long rpv = stat.rp.get(), tpv = stat.tp.get();
                long dpv = stat.dp.get(), dxv = stat.dx.get();
                final long delta = current_stamp - last_stamp;
                final long delta_rxv = rxv - last_rxv;
                final long delta_txv = txv - last_txv;
                final long delta_dxv = dxv - last_dxv;
                // If no bytes moved in any direction, N/A is printed instead of the counters.
                if (delta_rxv == 0 && delta_txv == 0 && delta_dxv == 0) {
                    Device.logger.info("N/A");
                } else {
                    String r = String.format("RX packets %,d bytes %,d rates %,d/s", rpv, rxv, delta_rxv / delta);
                    String t = String.format("TX packets %,d bytes %,d rates %,d/s", tpv, txv, delta_txv / delta);
                    String d = String.format("DP packets %,d bytes %,d rates %,d/s", dpv, dxv, delta_dxv / delta);
                    Device.logger.info(r + " " + t + " " + d);
                    if (stat.extra != null) {
                        stat.extra.get().stream().
                                sorted().
                                forEach(Device.logger::info);
                    }
                }
                last_stamp = current_stamp;
                last_rxv = rxv;
                last_txv = txv;
                last_dxv = dxv;
            }
            // A dead port is noticed and restarted within about one retry interval.
            TimeUnit.SECONDS.sleep(retry);
        }
    }
}
