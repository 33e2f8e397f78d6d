package com.localytics.android

/**
 * Observer interface
 */
interface DbObserver {

    /**
     * This will be called when the tracked tableName has been changed
     *
     * @param tableName
     */
    fun OnTableChanged(tableName: String)
}
