/*
 * Defines how a TimeFreeze snapshot is loaded, saved and wiped.
 */
package com.dranotix.lib.sanetime;

public interface IStorage {

    TimeFreeze getStableTime();
    void setStableTime(TimeFreeze timeFreeze);
    void purgeStorage();
}
