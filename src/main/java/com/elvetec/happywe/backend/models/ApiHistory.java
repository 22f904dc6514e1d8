/*
 * Holds two series of day-and-score points, one for the user and one for groups.
 */
package com.elvetec.happywe.backend.models;

import java.util.List;

public class ApiHistory {

    public List<HistoryNode> user;
    public List<HistoryNode> groups ;

    /**
     * A non-static inner class, so each HistoryNode instance needs an enclosing ApiHistory
     * instance.
     */
    public class HistoryNode{
        public long day;
        public double score;
    }
}
