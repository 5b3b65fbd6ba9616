package com.rensavik.bhairava.bbta.listener;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/** The listener's log: one line to stderr, since stdout carries the READY line. */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private Log() {
    }

    public static void info(String message) {
        System.err.println(LocalTime.now().format(TIME) + " " + message);
    }
}
