/*
 * Stores a video ad's media events as a list, with a separate list of their names so has() can
 * answer by name. Only updateBelongs() rebuilds that name list; removeEvent calls it after
 * removing entries, and put() adds an event without refreshing it.
 */
package com.jalreza.nativead.video;

import java.util.ArrayList;
import java.util.Iterator;

class AdstirMediaEventList extends ArrayList<AdstirMediaEvent> {
    private ArrayList<String> belongs = new ArrayList<String>();

    /**
     * Returns a new list of every event whose name equals the argument, in list order, or an empty
     * list when none match.
     */
    public ArrayList<AdstirMediaEvent> get(String event) {
        final ArrayList<AdstirMediaEvent> events = new ArrayList<AdstirMediaEvent>();
        for(AdstirMediaEvent e : this) {
            if(e.getName().equals(event)) {
                events.add(e);
            }
        }
        return events;
    }

    /**
     * check if an event with the given name already exists.
     *
     * @return true:if exists. false:if un-exists.
     */
    public boolean has(String event) {
        if (belongs == null) {
            return false;
        }
        return belongs.contains(event);
    }

    public boolean put(AdstirMediaEvent adstirMediaEvent) {
        return this.add(adstirMediaEvent);
    }

    void removeEvent(Object key) {
        Iterator<AdstirMediaEvent> iterator = this.iterator();
        belongs = new ArrayList<>();
        while (iterator.hasNext()) {
            AdstirMediaEvent cursor = iterator.next();
            if (cursor.name.equals(key)) {
                // Removing through the iterator lets the list change while it is being walked
                // without a ConcurrentModificationException.
                iterator.remove();
            }
        }
        updateBelongs();
    }

    void updateBelongs(){
        belongs = new ArrayList<>();
        for (AdstirMediaEvent e : this) {
            belongs.add(e.getName());
        }
    }
}
