package com.siemens.mp.media;

/** Stand-in for the Siemens S55 API's com.siemens.mp.media.MediaException. */
public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
