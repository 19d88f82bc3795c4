/*
 * Recording-limit choices: UNLIMITED, then time limits in seconds and minutes, then file-size
 * limits.
 */
package com.renlatia.application.eegID;

public enum RecordingLimit {
    UNLIMITED,
    SECONDS1,SECONDS5,SECONDS10,SECONDS15,SECONDS30,
    MINUTES1,MINUTES5,MINUTES10,MINUTES15,MINUTES30,MINUTES60,
    FILESIZE1M,FILESIZE2M,FILESIZE5M,FILESIZE10M
}
