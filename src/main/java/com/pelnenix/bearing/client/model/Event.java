/*
 * Holds the selected event's oid in one static field shared by every caller; setting null clears
 * the selection.
 */
package com.pelnenix.bearing.client.model;

/**
 * The selected event. The screens that select an event are not part of this app:
 * setSelectedEventOid is their stand-in.
 */
public class Event {
    private static String selectedEventOid;

    /**
     * @return the selected event's oid, or null while no event is selected
     */
    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(String eventOid) {
        selectedEventOid = eventOid;
    }
}
