package com.norrilia.Transcoder

import android.app.Activity
import android.app.ProgressDialog
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.norrilia.Transcoder.androidtranscoder.MediaTranscoder
import com.norrilia.Transcoder.androidtranscoder.format.MediaFormatStrategy
import com.norrilia.ui.home.createtrip.steptwo.CreateTripStepTwoFragment
import java.io.File

/**
 * Transcodes a video to 720p into the app's cache, showing progress in the given dialog. The
 * result goes to CreateTripStepTwoFragment.getTranscodedVideo on the main thread: the output path
 * and true on success, null and false on failure.
 */
@Suppress("DEPRECATION")
class TranscodingClass(private val activity: Activity?) {

    /**
     * setFile must run before startTranscode, which hands this path to the transcoder.
     */
    private var path: String? = null

    fun setFile(path: String) {
        this.path = path
    }

    fun startTranscode(progressDialog: ProgressDialog) {
        // createTempFile gives each call its own file name in the cache, so repeated transcodes
        // never overwrite an earlier output.
        val outFile = File.createTempFile("transcoded", ".mp4", activity!!.cacheDir)
        MediaTranscoder.getInstance().transcodeVideo(path, outFile.absolutePath, Android720pStrategy(),
            object : MediaTranscoder.Listener {
                override fun onTranscodeProgress(progress: Double) {
                    // Turns the fraction into a percent for the dialog: 0.437 becomes 43, since
                    // toInt truncates.
                    progressDialog.progress = (progress * 100).toInt()
                }

                override fun onTranscodeCompleted() {
                    progressDialog.dismiss()
                    CreateTripStepTwoFragment.getTranscodedVideo.getTranscoded(outFile.absolutePath, true)
                }

                override fun onTranscodeFailed(exception: Exception) {
                    exception.printStackTrace()
                    progressDialog.dismiss()
                    // createTempFile already made this file, so a failed run deletes it rather
                    // than leaving it in the cache.
                    outFile.delete()
                    CreateTripStepTwoFragment.getTranscodedVideo.getTranscoded(null, false)
                }
            })
    }

    /**
     * Scales the video so that its longer side is 1280 px (keeping the aspect ratio, as H.264 at
     * 5 Mbit/s, 30 fps) and the audio to AAC at 128 kbit/s.
     */
    private class Android720pStrategy : MediaFormatStrategy {

        override fun createVideoOutputFormat(inputFormat: MediaFormat): MediaFormat {
            val width = inputFormat.getInteger(MediaFormat.KEY_WIDTH)
            val height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
            // The longer side becomes 1280 whatever the input: 1920x1080 gives scale 0.667 and
            // 1280x720, portrait 1080x1920 gives 720x1280, and a smaller 640x480 is scaled up by
            // 2.0 to 1280x960.
            val scale = 1280.0 / Math.max(width, height)
            // Encoders want even dimensions.
            val outWidth = (width * scale).toInt() / 2 * 2
            // For example 1366x768 scales to 1280x719.6; toInt gives 719 and the /2*2 step rounds
            // it down to 718.
            val outHeight = (height * scale).toInt() / 2 * 2
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 5000 * 1000)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            // The interval is in seconds, so a key frame every 3 seconds.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3)
            // The encoder takes its frames from an input Surface, not from byte buffers.
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            return format
        }

        override fun createAudioOutputFormat(inputFormat: MediaFormat): MediaFormat {
            // Sample rate and channel count are copied from the source, so only codec, profile and
            // bit rate change.
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            )
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000)
            return format
        }
    }
}
