package com.miberen.mapapp.provider.ui;

import com.miberen.mapapp.provider.LocationCriteria;

/**
 * Coordinate criteria with an overlay type and a primary and secondary preference.
 */
public class OverlayCriteria extends LocationCriteria {

    /**
     * Separate from the inherited final type, which is always Coordinate for this class.
     */
    private MarkerOverlayProvider.OverlayType overlayType;

    /**
     * Null overlayType and DONTCARE preferences until the with methods set them.
     */
    private Preference2 primaryPreference = Preference2.DONTCARE;
    
    private Preference2 secondaryPreference = Preference2.DONTCARE;
    
    public OverlayCriteria() {
        super(CriteriaType.Coordinate);
    }
    
    /**
     * Each with method returns this so calls can be chained.
     */
    public OverlayCriteria withType(MarkerOverlayProvider.OverlayType type) {
        this.overlayType = type;
        return this;
    }
    
    public OverlayCriteria withPreference(Preference2 pref) {
        this.primaryPreference = pref;
        return this;
    }
    
    public OverlayCriteria withSecondaryPreference(Preference2 pref) {
        this.secondaryPreference = pref;
        return this;
    }
}
