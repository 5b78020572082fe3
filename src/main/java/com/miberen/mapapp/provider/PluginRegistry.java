/*
 * Keeps one lazily created registry of provider plugins: findPlugins filters the plugin set by
 * each plugin's supports answer, findFirst takes the head of that list, getOptions reads
 * per-category option lists, and initAll initialises every plugin.
 */
package com.miberen.mapapp.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PluginRegistry {

    private static PluginRegistry instance;
    
    private HashSet<ProviderPlugin> plugins = new HashSet<ProviderPlugin>();
    
    private HashMap<ProviderPlugin.Category, ArrayList<Option>> pluginsByCategory = new HashMap<ProviderPlugin.Category, ArrayList<Option>>();
    
    private PluginRegistry() {
    }

    public static PluginRegistry getInstance() {
        if (instance == null) {
            instance = new PluginRegistry();
        }
        return instance;
    }

    public List<ProviderPlugin> findPlugins(LocationCriteria criteria) {
        ArrayList<ProviderPlugin> result = new ArrayList<ProviderPlugin>();
        for (ProviderPlugin plugin : plugins) {
            if (plugin.supports(criteria)) {
                result.add(plugin);
            }
        }
        return result;
    }
    
    /**
     * Which match comes first follows HashSet iteration order, which is unspecified; returns null
     * when nothing matches.
     */
    public ProviderPlugin findFirst(LocationCriteria criteria) {
        List<ProviderPlugin> regs = findPlugins(criteria);
        return regs.size() > 0 ? regs.get(0) : null;
    }
    
    public List<Option> getOptions(ProviderPlugin.Category category) {
       // A plain HashMap lookup, so null when no list is stored for the category.
       return pluginsByCategory.get(category);
    }
    
    public void initAll() {
        for (ProviderPlugin registration : plugins) {
            // A plugin whose init throws is passed to ErrorLogger, and the loop goes on with the
            // remaining plugins.
            try {
                registration.init();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
