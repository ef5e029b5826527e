/*
 * Plugin contract loaded through ServiceLoader: Main picks an implementation by name() and calls
 * start() to get a running port.
 */
package com.daltavia.vpn;

import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Device {
    Logger logger = LoggerFactory.getLogger("DEVICE");

    String name();

    Ethernet.Port start(List<String> args, Options options, Supplier<Ethernet.Port> usage) throws Exception;
}
