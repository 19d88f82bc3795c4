/*
 * Recording-interval choices, ordered from ALL through millisecond, second and minute steps to
 * EVERYHOUR.
 */
package com.renlatia.application.eegID;

public enum RecordInterval {
    ALL,
    EVERYMS1,
    EVERYMS5,
    EVERYMS10,
    EVERYMS100,
    EVERYSEC1,EVERYSEC5,EVERYSEC10,EVERYSEC15,EVERYSEC30,
    EVERYMIN1,EVERYMIN5,EVERYMIN10,EVERYMIN15,EVERYMIN30,
    EVERYHOUR}
