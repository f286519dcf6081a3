// Stand-in for Paper's PluginMeta (the host's API is not served here): the version from plugin.yml.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
