/*
 * Unchecked exception that only passes its detail message up to RuntimeException.
 */
package com.norrilia.Transcoder.androidtranscoder.format;

public class OutputFormatUnavailableException extends RuntimeException {
    public OutputFormatUnavailableException(String detailMessage) {
        super(detailMessage);
    }
}
