/*
 * Contract each provider plugin meets: a context-localized name, availability, a supports test
 * against LocationCriteria used by registry lookups, and init.
 */
package com.miberen.mapapp.provider;

import android.content.Context;

public interface ProviderPlugin {

    public enum Category {
     Units_And_Formats, Map_Marker
    }
    
    public String getName(Context context);
    
    public boolean isAvailable();

    public boolean supports(LocationCriteria criteria);
    
    public void init();
}
