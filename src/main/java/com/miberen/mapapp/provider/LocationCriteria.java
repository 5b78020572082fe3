package com.miberen.mapapp.provider;

/**
 * Base class for criteria by which provider plugins are selected.
 */
public class LocationCriteria {

    
    /**
     * Fixed by each subclass through the constructor, and final once set.
     */
    public enum CriteriaType {
        Coordinate,
    }
    
    /**
     * Listed from required to excluded; DONTCARE is the default wherever a criteria holds one.
     */
    public enum Preference2 {
        MUST, PREFER, DONTCARE, MUSTNOT
    }

    public final CriteriaType type;
    
    private Preference2 preference = Preference2.DONTCARE;
    
    
    protected LocationCriteria(CriteriaType type) {
        this.type = type;
    }
}
