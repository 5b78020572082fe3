/*
 * Static helpers that test, set and clear bits in an int flag mask.
 */
package com.miberen.mapapp;

class BitFlags {

    static boolean hasFlag(int flags, int flag) {
        return (flags & flag) > 0;
    }

    static int addFlag(int flags, int flag) {
        return flags | flag;
    }

    static int removeFlag(int flags, int flag) {
        return flags & (~flag);
    }
}
