/*
 * Reads the clock on every call and formats it with the RFC 1123 formatter at offset UTC, which
 * prints the zone as GMT.
 */
package com.zallavik.internal.services;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The date that requests are signed with.
 */
public class NowDateProvider {

    /**
     * @return now, as RFC 1123 text in GMT
     */
    public String getFormattedDate() {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }
}
