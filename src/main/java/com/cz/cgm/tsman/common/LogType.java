package com.cz.cgm.tsman.common;

/**
 * Chooses the file Utils.writeToAppLog appends to; any value other than ANALYSIS or RTS goes to
 * the general log.
 */
public enum LogType {
    GENERAL,
    ANALYSIS,
    RTS
}
