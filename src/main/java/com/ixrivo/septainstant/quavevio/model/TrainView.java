/*
 * Read-only view of one parsed train. The getters rename the JSON fields, and late stays 0 when
 * the JSON omits it.
 */
package com.ixrivo.septainstant.quavevio.model;

/**
 * One train of the train-view service's JSON array, read by Gson through its field names:
 * trainno (the block id), late (minutes late, 999 when cancelled) and service (e.g. "EXPRESS").
 */
public class TrainView {
    private String trainno;
    private int late;
    private String service;

    public String getBlockID() {
        return trainno;
    }

    public int getMinutesLate() {
        return late;
    }

    public String getServiceType() {
        return service;
    }
}
