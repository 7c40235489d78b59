/*
 * Builds the text the player view shows for a playback error. Only failures to set up a decoder
 * get a specific message; every other error keeps the generic one.
 */
package errors

import android.content.Context
import android.util.Pair
import com.all.social.video.downloader.R
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.util.ErrorMessageProvider

/**
 * Message the player view shows for a playback error: decoder set-up failures are told apart,
 * anything else gets the generic message.
 */
class PlayerErrorMessageProvider(private val context: Context) : ErrorMessageProvider<PlaybackException> {

    override fun getErrorMessage(error: PlaybackException): Pair<Int, String> {
        var message = context.getString(R.string.error_generic)
        val cause = error.cause
        if (cause is MediaCodecRenderer.DecoderInitializationException) {
            val codecInfo = cause.codecInfo
            // The first true branch wins. A known codec names the decoder that failed. Otherwise,
            // a DecoderQueryException cause means decoders could not be listed. Otherwise, the
            // message says either that no secure decoder or that no decoder at all exists for the
            // MIME type.
            message = when {
                codecInfo != null -> context.getString(R.string.error_instantiating_decoder, codecInfo.name)
                cause.cause is MediaCodecUtil.DecoderQueryException -> context.getString(R.string.error_querying_decoders)
                cause.secureDecoderRequired -> context.getString(R.string.error_no_secure_decoder, cause.mimeType)
                else -> context.getString(R.string.error_no_decoder, cause.mimeType)
            }
        }
        return Pair.create(0, message)
    }
}
