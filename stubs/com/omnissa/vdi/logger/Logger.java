/*
 * Stand-in for the outside logging library that the sources import. It holds only the members
 * that they call and hands each on to SLF4J, which does the {} formatting.
 */
package com.omnissa.vdi.logger;

import org.slf4j.LoggerFactory;

public final class Logger {

    private final org.slf4j.Logger log;

    private Logger(org.slf4j.Logger log) {
        this.log = log;
    }

    public static Logger getLogger(String name) {
        return new Logger(LoggerFactory.getLogger(name));
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public void trace(String msg, Object... args) {
        log.trace(msg, args);
    }

    public void trace(Object msg, Throwable t) {
        log.trace(String.valueOf(msg), t);
    }

    public void debug(String msg, Object... args) {
        log.debug(msg, args);
    }

    public void debug(Object msg, Throwable t) {
        log.debug(String.valueOf(msg), t);
    }

    public void info(String msg, Object... args) {
        log.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        log.warn(msg, args);
    }

    public void error(String msg, Object... args) {
        log.error(msg, args);
    }

    public void fatal(String msg) {
        log.error(msg);
    }
}
