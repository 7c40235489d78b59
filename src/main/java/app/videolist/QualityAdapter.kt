/*
 * Lists the download variants of a media item, one row each, showing its size, its quality or
 * audio label, and a download or play icon. onBindViewHolder fills every view of a reused
 * QualityViewHolder from the item at that position. Taps on the row or its icon go back through
 * the holder to itemClickListener with the position and item. The adapter itself never changes the
 * items list.
 */
package app.videolist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.all.social.video.downloader.R
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar

import app.download.DownloadManager
import app.util2.SizeConverter
import app.model.MediaInfo

class QualityAdapter(downloadManager: DownloadManager?, val items: List<MediaInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the tapped position and its item; taps are dropped while this is null.
     */
    var itemClickListener: ((Int, MediaInfo) -> Unit)? = null

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val qualityHolder = holder as QualityViewHolder

        // A size of zero or less shows the spinner instead of text; both views are set in each
        // branch because holders are reused.
        if (item.fileSize > 0) {
            qualityHolder.sizeProgress.visibility = View.GONE
            qualityHolder.sizeText.visibility = View.VISIBLE

            val sizeAsFloat = SizeConverter.bytesToMegabytes(item.fileSize)
            // Sizes of at least one megabyte print with the MB string; smaller ones fall back to
            // the KB string, so a file never shows as 0.x MB.
            if (sizeAsFloat >= 1) {
                qualityHolder.sizeText.text = String.format(qualityHolder.itemView.resources.getString(R.string.file_size_mb), sizeAsFloat)
            } else {
                val sizeKb = SizeConverter.bytesToKilobytes(item.fileSize)
                qualityHolder.sizeText.text = String.format(qualityHolder.itemView.resources.getString(R.string.file_size_kb), sizeKb)
            }
        } else {
            qualityHolder.sizeProgress.visibility = View.VISIBLE
            qualityHolder.sizeText.visibility = View.GONE
        }

        // Audio is told apart only by a mime type starting with "audio" in any case; audio rows
        // hide the quality and resolution fields.
        if (item.mimeType.startsWith("audio", true)) {
            qualityHolder.qualityText.visibility = View.GONE
            qualityHolder.resolutionText.visibility = View.GONE
            qualityHolder.audioText.visibility = View.VISIBLE
        } else {
            qualityHolder.qualityText.visibility = View.VISIBLE
            qualityHolder.resolutionText.visibility = View.VISIBLE
            qualityHolder.audioText.visibility = View.GONE

            if (item.quality.isEmpty()) {
                qualityHolder.qualityText.text = "N/A"
                qualityHolder.qualityText.setTextColor(ContextCompat.getColor(qualityHolder.itemView.context, R.color.naQualityColor))
            } else {
                qualityHolder.qualityText.text = item.quality
                // A label containing "hd" in any case, such as "720p HD", gets the HD colour;
                // every other label gets the SD colour.
                if (item.quality.contains("hd", ignoreCase = true)) {
                    qualityHolder.qualityText.setTextColor(ContextCompat.getColor(qualityHolder.itemView.context, R.color.hdQualityColor))
                } else {
                    qualityHolder.qualityText.setTextColor(ContextCompat.getColor(qualityHolder.itemView.context, R.color.sdQualityColor))
                }
            }

            qualityHolder.resolutionText.text = if (item.resolution.isEmpty()) "n/a" else item.resolution
        }

        // The tint is reset on each bind; the icon shows download until isDownloaded is true, then
        // play.
        qualityHolder.statusIcon.setColorFilter(ContextCompat.getColor(qualityHolder.itemView.context, R.color.iconDownloadQuality))

        if (!item.isDownloaded()) {
            qualityHolder.statusIcon.setImageResource(R.drawable.ic_download)
        } else {
            qualityHolder.statusIcon.setImageResource(R.drawable.ic_play_arrow)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored: every row uses this one layout and holder, which the cast in
        // onBindViewHolder relies on.
        val holder = LayoutInflater.from(parent.context).inflate(R.layout.video_quality_item, parent, false)

        return QualityViewHolder(this, holder)
    }

    class QualityViewHolder(val adapter: QualityAdapter, view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val qualityText: TextView = itemView.findViewById(R.id.tvQuality)
        val resolutionText: TextView = itemView.findViewById(R.id.tvResolution)
        val audioText: TextView = itemView.findViewById(R.id.tvQualityAudio)
        val sizeText: TextView = itemView.findViewById(R.id.tvSize)
        val sizeProgress: GoogleProgressBar = itemView.findViewById(R.id.fileSizeProgressBar)
        val statusIcon: ImageView = itemView.findViewById(R.id.ivStatus)

        init {
            itemView.setOnClickListener(this)
            statusIcon.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            if (statusIcon == view || itemView == view) {
                // Checks the position against items, so a tap is dropped while the row has no
                // position (-1) or a stale one.
                if (adapterPosition >= 0 && adapterPosition < adapter.items.size) {
                    adapter.itemClickListener?.invoke(adapterPosition, adapter.items[adapterPosition])
                }
            }
        }
    }
}
