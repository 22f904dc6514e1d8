package com.elvetec.happywe.events;

/**
 * Event carrying one int tab value, fixed at construction and read only through getTab.
 */
public class EventSetActiveTab {
    private int tab;

    public EventSetActiveTab(int tab) {
        this.tab = tab;
    }

    public int getTab() {
        return tab;
    }
}
