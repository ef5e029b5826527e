/*
 * Implements the lo device type: it needs two TAP device names and hands them, with a queue size,
 * to a TAPTerminal.
 */
package com.daltavia.vpn.impl;

import com.daltavia.vpn.Device;
import com.daltavia.vpn.Ethernet;
import com.daltavia.vpn.impl.dev.TAPTerminal;

import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

public class LODevice implements Device {
    @Override
    public String name() {
        return "lo";
    }

    @Override
    public Ethernet.Port start(List<String> args, Options options, Supplier<Ethernet.Port> usage) throws Exception {
        options.addOption("a", "device1", true, "TAP device");
        options.addOption("b", "device2", true, "TAP device");
        options.addOption("q", "queue", true, "Queue size (default 1000)");

        // Strict parse: unlike Main's first pass, an unknown option throws here.
        final CommandLine cmd = new DefaultParser().parse(options, args.toArray(String[]::new));
        if (cmd.hasOption("help") || !cmd.hasOption("device1") || !cmd.hasOption("device2")) {
            return usage.get();
        }

        // Prepending -z makes Main's later parse of the same list turn statistics off.
        if (!args.contains("-z") && !args.contains("-quiet")) {
            args.addFirst("-z");
        }

        // Never below 512; for example, -q 100 gives 512.
        final int queue = Integer.max(Integer.parseInt(cmd.getOptionValue("queue", "1000")), 512);
        final String dev1 = cmd.getOptionValue("device1");
        final String dev2 = cmd.getOptionValue("device2");
        return new TAPTerminal(queue, new Ethernet.Stat(), dev1, dev2);
    }
}
