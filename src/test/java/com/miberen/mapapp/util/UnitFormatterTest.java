package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class UnitFormatterTest {

    @After
    public void metric() {
        UnitFormatter.setUnitSystem(1);
    }

    @Test
    public void distanceInEachUnitSystem() {
        UnitFormatter.setUnitSystem(1);
        FormattedValue fv = UnitFormatter.formatDistance(1500, null);
        System.out.println(fv);
    }
}
