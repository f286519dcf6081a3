package com.fenrorel.maintenance.command;

import java.time.Duration;

/**
 * Formats how long maintenance has been active, e.g. "1h 5m 3s". Leading zero units are left out
 * and zero is "0s". The text holds no angle brackets, since status sends it into MiniMessage
 * unescaped.
 */
public final class MaintenanceDurationFormatter {

    private MaintenanceDurationFormatter() {
    }

    public static String format(Duration duration) {
        StringBuilder text = new StringBuilder();
        if (duration.toDays() > 0) {
            text.append(duration.toDays()).append("d ");
        }
        if (!text.isEmpty() || duration.toHoursPart() > 0) {
            text.append(duration.toHoursPart()).append("h ");
        }
        if (!text.isEmpty() || duration.toMinutesPart() > 0) {
            text.append(duration.toMinutesPart()).append("m ");
        }
        return text.append(duration.toSecondsPart()).append('s').toString();
    }
}
