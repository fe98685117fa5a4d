package com.norrilia.Transcoder

/**
 * Receives the result of TranscodingClass: the transcoded file's path and whether transcoding
 * succeeded.
 */
interface GetTranscodedVideo {
    /**
     * TranscodingClass passes a null path only together with false.
     */
    fun getTranscoded(fileVideo: String?, isPass: Boolean?)
}
