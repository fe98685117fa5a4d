package com.norrilia.Transcoder.androidtranscoder.format;

import android.media.MediaFormat;

/**
 * Strategy interface that defines a conversion of {@link android.media.MediaFormat}.
 * This can be used to set up the encoded output format for audio and video.
 */
public interface MediaFormatStrategy {

    /**
     * Create outgoing video {@link MediaFormat}.
     *
     * @param inputFormat Non null incoming format.
     *
     * @return The outgoing video format or null iff the incoming stream shall
     * be removed and discarded.
     */
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    /**
     * Same contract as the video method: takes a non null incoming format and returns the outgoing
     * audio format, or null to drop the audio stream.
     */
    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
