package com.fenrorel.maintenance.message;

import com.fenrorel.maintenance.state.MaintenanceState;

import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Fills placeholders first, then parses MiniMessage. Only substituted values are escaped; tags
 * written in the template itself still apply.
 */
public final class MaintenanceMessageRenderer {

    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public Component render(String template, MaintenanceState state) {
        return render(template, state, Map.of());
    }

    /**
     * Extra keys are given without percent signs: key "count" replaces "%count%". They are
     * substituted after %reason% and %enabled_by%.
     */
    public Component render(
            String template,
            MaintenanceState state,
            Map<String, String> additionalPlaceholders) {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(additionalPlaceholders, "additionalPlaceholders");
        String rendered = template
                .replace("%reason%", escape(state.reason()))
                .replace("%enabled_by%", escape(state.enabledByName()));
        for (Map.Entry<String, String> entry : additionalPlaceholders.entrySet()) {
            rendered = rendered.replace(
                    "%" + entry.getKey() + "%",
                    escape(entry.getValue()));
        }
        return miniMessage.deserialize(rendered);
    }

    /**
     * Null becomes an empty string, so an unset reason or name renders as nothing.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled before tags are escaped; otherwise the backslash added before
        // "<" would itself be doubled. Example: "a<b" becomes "a\<b" and shows literally. ">" is
        // left as it is: it closes no tag once every "<" is escaped, and MiniMessage would show a
        // backslash before it.
        return value
                .replace("\\", "\\\\")
                .replace("<", "\\<");
    }
}
