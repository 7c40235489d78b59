/*
 * Shows a list of downloaded and in-progress media in a RecyclerView, laid out as a list, a
 * three-column grid or a two-column detail grid, with an optional native ad and an empty-state
 * guide mixed into the rows. Callers fill mediaItems and adItem, call updateLayoutManager to pick
 * the layout manager, span count and item width, then call rebuildItems to build computedItems,
 * the list every position, view type and click handler reads. getItemViewType maps each computed
 * entry to a holder type that onCreateViewHolder inflates and onBindViewHolder fills, and download
 * rows query the DownloadManager for size, progress and pause state. Row clicks reach the host
 * through the nullable callback fields, and the cancel and pause buttons act on the download task
 * directly.
 */
package com.video.downloader.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.max.AdHolder
import app.download.DownloadManager
import app.model.MediaInfo
import app.download.task.DownloadState
import app.settings.AppSettings
import app.util2.formatDuration
import app.util2.SizeConverter
import app.videolist.PlaceholderItems
import com.all.social.video.downloader.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil

/**
 * Adapter whose positions always index computedItems, not mediaItems; viewMode 0 is the list, 1
 * the square three-column grid and any other value the two-column detail grid, and showEmptyGuide
 * decides whether an empty mediaItems gets a guide row.
 */
class DownloadMediaInfoTaskAdapter(
    val downloadManager: DownloadManager,
    ownerListView: RecyclerView,
    var viewMode: Int,
    val showEmptyGuide: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Shared formatter for the date shown after the size of completed downloads and in the
         * detail grid; item.timestamp goes through Date(long), so it is read as epoch
         * milliseconds.
         */
        val dateFormat = SimpleDateFormat("yyyy/MM/dd")

        /**
         * Lets the nested holders read an entry by adapter position; the position must be a valid
         * index into computedItems, so callers check for a negative adapterPosition first.
         */
        fun getItemAt(adapter: DownloadMediaInfoTaskAdapter, position: Int): MediaInfo {
            return adapter.computedItems[position]
        }
    }

    /**
     * Holds the list this adapter draws into; updateLayoutManager returns early when it is null.
     */
    var recyclerView: RecyclerView? = ownerListView

    //推广广告
    var adItem: AdHolder? = null
    /**
     * Set by updateLayoutManager (1 for the list, 3 or 2 for the grids) and read by rebuildItems
     * to place the ad after the first row.
     */
    var spanCount = 1
    /**
     * Pixel width that onCreateViewHolder gives grid cells; updateLayoutManager resets it to 0 in
     * list mode, so grid holders made before it runs get width 0.
     */
    var itemWidth = 0
    /**
     * Source media list filled by the caller; it only reaches the screen after rebuildItems copies
     * it into computedItems.
     */
    var mediaItems = ArrayList<MediaInfo>()
    /**
     * Derived list: mediaItems plus at most one ad placeholder and, when empty, one guide
     * placeholder; it is replaced wholesale on each rebuild.
     */
    var computedItems = ArrayList<MediaInfo>()

    /**
     * Fired by the play button or thumbnail of a download row and by the thumbnail in both grid
     * modes.
     */
    var onThumbnailClick: ((MediaInfo) -> Unit)? = null
    //分享按钮点击
    var onShareClick: ((MediaInfo) -> Unit)? = null
    /**
     * Fired only for items whose isDownloaded() is true, from the info button or the content area
     * of a download row.
     */
    var onInfoClick: ((MediaInfo) -> Unit)? = null
    var onDeleteClick: ((MediaInfo) -> Unit)? = null
    var onRetryClick: ((MediaInfo) -> Unit)? = null
    var onMoreClick: ((MediaInfo) -> Unit)? = null
    var onItemLongClick: ((MediaInfo) -> Unit)? = null
    var onGuideClick: (() -> Unit)? = null

    /**
     * Counts placeholder rows too, so with no media, an ad and the guide enabled the count is 2.
     */
    override fun getItemCount(): Int {
        return computedItems.size
    }

    /**
     * Placeholder entries are matched by equality against the shared PlaceholderItems objects; an
     * AdMob ad gives type 4, which onCreateViewHolder handles in its else branch, while any other
     * ad layout gives type 6 and a bare container.
     */
    override fun getItemViewType(position: Int): Int {
        val item = computedItems[position]
        if (item == PlaceholderItems.nativeAdItem) {
            return when (getAdLayoutId()) {
                R.layout.admob_native_ad_big_item -> 4
                R.layout.max_native_ad_big_item -> 6
                else -> 3
            }
        } else if (item == PlaceholderItems.emptyItem){
            // Type 5 is the guide row; any other entry takes its type from viewMode (0 list, 1
            // square grid, other values detail grid).
            return 5
        }
        return when (viewMode) {
            0 -> 0
            1 -> 1
            else -> 2
        }
    }

    /**
     * Dispatches on the holder class rather than on position; ad branches also require
     * adItem.adView to be of the matching kind, so a holder whose kind no longer matches is left
     * as it was.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is EmptyGuideHolder) {
        } else if (holder is NativeAdHolder && adItem?.adView is NativeAd) {
            // AdMob path: each asset view is looked up, filled and assigned to the NativeAdView
            // before setNativeAd is called, since the SDK ties clicks and impressions to the views
            // registered at that moment.
            val nativeAd: NativeAd = adItem?.adView as NativeAd
            holder.adView.visibility = View.VISIBLE
            // 设置广告图标
            val iconView = holder.adView.findViewById<ImageView>(R.id.ad_icon)
            // A missing icon or call-to-action hides its view, so a recycled ad row never shows
            // the previous ad's asset.
            if (nativeAd.icon != null) {
                iconView.visibility = View.VISIBLE
                iconView.setImageDrawable(nativeAd.icon?.drawable)
            } else {
                iconView.visibility = View.GONE
            }
            holder.adView.iconView = iconView

            // 设置广告标题
            val headlineView = holder.adView.findViewById<TextView>(R.id.ad_headline)
            headlineView.text = nativeAd.headline
            holder.adView.headlineView = headlineView

            // 设置广告内容
            val bodyView = holder.adView.findViewById<TextView>(R.id.ad_body)
            // Body and media views are optional in the layout; they are only filled and registered
            // when findViewById finds them.
            if (null != bodyView) {
                bodyView.text = nativeAd.body
                holder.adView.bodyView = bodyView
            }

            // 设置媒体视图
            val mediaView = holder.adView.findViewById<MediaView>(R.id.ad_media)
            if (null != mediaView) {
                holder.adView.mediaView = mediaView
                mediaView.setMediaContent(nativeAd.mediaContent)
            }

            // 设置行动按钮
            val ctaView = holder.adView.findViewById<Button>(R.id.ad_call_to_action)
            if (nativeAd.callToAction != null) {
                ctaView.visibility = View.VISIBLE
                ctaView.text = nativeAd.callToAction
            } else {
                ctaView.visibility = View.GONE
            }
            holder.adView.callToActionView = ctaView
            // 注册广告视图
            holder.adView.setNativeAd(nativeAd)
        } else if (holder is AdContainerHolder && adItem?.adView is View) {
            // A View may have only one parent, so the shared ad view is detached from wherever it
            // was last shown before being added here; otherwise addView would throw.
            val adView = adItem?.adView as View
            (adView.parent as? ViewGroup)?.removeView(adView)
            (holder.container as ViewGroup).removeAllViews()
            (holder.container as ViewGroup).addView(adView)
            (holder.container as ViewGroup).visibility = View.VISIBLE
        } else if (holder is DownloadItemHolder) {
            val item = computedItems[position]
            // Reads the DownloadManager through the holder's bound adapter, which is this adapter,
            // so every lookup below uses the same manager as the click handlers.
            val adapter = holder.bindingAdapter as DownloadMediaInfoTaskAdapter
            val downloadManager = adapter.downloadManager
            val ctx = holder.itemView.context
            Glide.with(ctx)
                .load(item.thumbnailUrl)
                .apply(holder.requestOptions)
                .into(holder.thumbnail)
            holder.title.text = item.title
            // Sets the platform badge from the item type and clears it for other types, so a
            // recycled row does not keep an old badge.
            if (AppSettings.isFacebookType(item.type)) {
                holder.logo.setImageResource(R.drawable.logo_facebook)
            } else if (AppSettings.isTwitterType(item.type)) {
                holder.logo.setImageResource(R.drawable.logo_twitter)
            } else {
                holder.logo.setImageDrawable(null)
            }

            // 状态 4：下载失败，显示重试
            if (item.status == DownloadState.FAILED.ordinal) {
                holder.closeButton.visibility = View.VISIBLE
                holder.retryButton.visibility = View.VISIBLE
                holder.pauseButton.visibility = View.GONE
                holder.playButton.visibility = View.GONE
                holder.shareButton.visibility = View.GONE
                holder.infoButton.visibility = View.GONE
                holder.deleteButton.visibility = View.GONE

                holder.error.visibility = View.VISIBLE
                holder.size.visibility = View.GONE
                holder.progressBar.visibility = View.INVISIBLE
            } else {
                holder.error.visibility = View.GONE
                holder.retryButton.visibility = View.GONE
                holder.size.visibility = View.VISIBLE
                // The size line has three forms: a completed item shows total size and date; an
                // item whose total is not known yet (0 or less) shows only downloaded bytes;
                // otherwise it shows "downloaded / total", with the merging label added while the
                // task is in MERGING.
                holder.size.text = if (downloadManager.isDownloadCompleted(item)) {
                    "${formatFileSize(ctx, downloadManager.getFileSize(item))} ${dateFormat.format(Date(item.timestamp))}"
                } else if (downloadManager.getFileSize(item) <= 0) {
                    val downloadTask = downloadManager.taskMap[item.key]
                    "${formatFileSize(ctx, downloadManager.getDownloadedBytes(item))}"
                } else {
                    val downloadTask = downloadManager.taskMap[item.key]
                    var text = "${formatFileSize(ctx, downloadManager.getDownloadedBytes(item))} / ${formatFileSize(ctx, downloadManager.getFileSize(item))}"
                    if (downloadTask != null && downloadTask.state == DownloadState.MERGING) {
                        text = "$text - ${ctx.getString(R.string.merging_state)}"
                    }
                    text
                }
                // While a download is unfinished the bar shows getProgress; a task still in QUEUED
                // gets an indeterminate bar, and every other state resets it to determinate for
                // reused holders.
                if (downloadManager.isDownloadCompleted(item)) {
                    holder.progressBar.visibility = View.INVISIBLE
                } else {
                    holder.progressBar.visibility = View.VISIBLE
                    holder.progressBar.progress = downloadManager.getProgress(item)
                    val downloadTask = downloadManager.taskMap[item.key]
                    if(downloadTask != null && downloadTask.state == DownloadState.QUEUED)
                        holder.progressBar.isIndeterminate = true
                    else
                        holder.progressBar.isIndeterminate = false
                }

                // Finished items swap the cancel and pause controls for play, share, info and
                // delete; unfinished items do the reverse, and the pause button shows the play
                // icon while the download is paused.
                if (downloadManager.isDownloadCompleted(item)) {
                    holder.closeButton.visibility = View.GONE
                    holder.pauseButton.visibility = View.GONE
                    holder.playButton.visibility = View.VISIBLE
                    holder.shareButton.visibility = View.VISIBLE
                    holder.infoButton.visibility = View.VISIBLE
                    holder.deleteButton.visibility = View.VISIBLE
                } else {
                    holder.closeButton.visibility = View.VISIBLE
                    holder.pauseButton.visibility = View.VISIBLE
                    if (downloadManager.isPaused(item)) {
                        holder.pauseButton.setImageResource(R.drawable.ic_play)
                    } else {
                        holder.pauseButton.setImageResource(R.drawable.ic_pause)
                    }
                    holder.playButton.visibility = View.GONE
                    holder.shareButton.visibility = View.GONE
                    holder.infoButton.visibility = View.GONE
                    holder.deleteButton.visibility = View.GONE
                }
            }
            holder.duration.text = formatDuration(item.duration)
        } else if (holder is GridItemHolder) {
            val item = computedItems[position]
            Glide.with(holder.itemView.context)
                .load(item.thumbnailUrl)
                .apply(holder.requestOptions)
                .into(holder.thumbnail)
            // Grid cells use the badge variants with a background; for other types the logo is
            // left unchanged.
            if (AppSettings.isFacebookType(item.type)) {
                holder.logo.setImageResource(R.drawable.logo_facebook_bg)
            } else if (AppSettings.isTwitterType(item.type)) {
                holder.logo.setImageResource(R.drawable.logo_twitter_bg)
            }
            holder.duration.text = formatDuration(item.duration)
        } else if (holder is GridDetailHolder) {
            val item = computedItems[position]
            val ctx = holder.itemView.context
            Glide.with(ctx)
                .load(item.thumbnailUrl)
                .apply(holder.requestOptions)
                .into(holder.thumbnail)
            if (AppSettings.isFacebookType(item.type)) {
                holder.logo.setImageResource(R.drawable.logo_facebook_bg)
            } else if (AppSettings.isTwitterType(item.type)) {
                holder.logo.setImageResource(R.drawable.logo_twitter_bg)
            }
            holder.duration.text = formatDuration(item.duration)
            // This grid shows item.fileSize directly, not the DownloadManager's file size.
            holder.size.text = holder.adapter.formatFileSize(ctx, item.fileSize)
            holder.downloadTime.text =
                dateFormat.format(Date(item.timestamp))
        }

    }

    /**
     * viewType values come from getItemViewType; the grid cells depend on itemWidth from
     * updateLayoutManager, and ad rows depend on adItem being set.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val ctx = parent.context
        val inflater = LayoutInflater.from(ctx)
        when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.download_list_item, parent, false)
                return DownloadItemHolder(this, view)
            }

            1 -> {
                val view = inflater.inflate(R.layout.download_list_grid_item, parent, false)
                // Type 1 cells are square, with height equal to the computed column width.
                view.layoutParams.width = itemWidth
                view.layoutParams.height = itemWidth
                return GridItemHolder(this, view)
            }

            2 -> {
                val view = inflater.inflate(R.layout.download_list_grid_detailt_item, parent, false)
                // Detail cells get the column width only, and their height comes from the layout
                // itself.
                view.layoutParams.width = itemWidth
                return GridDetailHolder(this, view)
            }

            // Ad rows are widened to the full display width reported by the WindowManager, no
            // matter which span they sit in.
            3 -> {
                val view = inflater.inflate(getAdLayoutId(), parent, false)
                val layoutParams: ViewGroup.LayoutParams = view.getLayoutParams()
                layoutParams.width = Point().also {
                    (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                        .defaultDisplay.getSize(it)
                }.x
                return NativeAdHolder(view)
            }

            5 -> {
                val view = inflater.inflate(R.layout.download_list_empty_item, parent, false)
                return EmptyGuideHolder(this, view)
            }

            // MAX ads arrive as a ready View, so this holder is only an empty full-width
            // FrameLayout that onBindViewHolder fills.
            6 -> { // 广告容器
                val container = FrameLayout(ctx)
                val layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                container.layoutParams = layoutParams
                return AdContainerHolder(container)
            }

            else -> {
                val view = inflater.inflate(getAdLayoutId(), parent, false)
                val layoutParams: ViewGroup.LayoutParams = view.getLayoutParams()
                layoutParams.width = Point().also {
                    (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                        .defaultDisplay.getSize(it)
                }.x
                return NativeAdHolder(view)
            }
        }
    }

    /**
     * Chooses the ad layout from the kind of adItem.adView; it dereferences adItem with !!, so it
     * may only run while an ad is set, which holds for the placeholder that rebuildItems inserts
     * only when adItem is non-null.
     */
    private fun getAdLayoutId(): Int {
        return if (adItem!!.adView is NativeAd) {
            R.layout.admob_native_ad_big_item
        } else {
            R.layout.max_native_ad_big_item
        }
    }

    /**
     * Tries the larger unit first. If the SizeConverter.bytesToMegabytes result is at least 1, it
     * uses the MB string; else if bytesToKilobytes is at least 1, the KB string. Otherwise it
     * prints the raw value as bytes.
     */
    private fun formatFileSize(ctx: Context, bytes: Long): String {
        // Decimal points depend on the format strings; the byte fallback truncates with toInt,
        // which is exact here because this branch is only reached for values below one kilobyte.
        val sizeMb = SizeConverter.bytesToMegabytes(bytes)
        if (sizeMb >= 1) {
            return String.format(ctx.getString(R.string.file_size_mb), sizeMb)
        }
        val sizeKb = SizeConverter.bytesToKilobytes(bytes)
        if (sizeKb >= 1) {
            return String.format(ctx.getString(R.string.file_size_kb), sizeKb)
        }
        return String.format(ctx.getString(R.string.file_size_b), bytes.toInt())
    }


    /**
     * Holder for list rows; it keeps a direct reference to the adapter so clicks can reach the
     * DownloadManager and callbacks without casting bindingAdapter.
     */
    class DownloadItemHolder(val adapter: DownloadMediaInfoTaskAdapter, itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        val duration: TextView = itemView.findViewById(R.id.tvDuration)
        val contentContainer: ViewGroup = itemView.findViewById(R.id.llContent)
        val title: TextView = itemView.findViewById(R.id.tvTitle)
        val logo: ImageView = itemView.findViewById(R.id.ivLogo)
        val size: TextView = itemView.findViewById(R.id.tvSize)
        val error: TextView = itemView.findViewById(R.id.tvError)
        val progressBar: MaterialProgressBar = itemView.findViewById(R.id.progressBar)

        val closeButton: ImageButton = itemView.findViewById(R.id.btnClose)
        val pauseButton: ImageButton = itemView.findViewById(R.id.btnPause)
        val retryButton: ImageButton = itemView.findViewById(R.id.btnRetry)
        val playButton: ImageButton = itemView.findViewById(R.id.btnPlay)
        val shareButton: ImageButton = itemView.findViewById(R.id.btnShare)
        val infoButton: ImageButton = itemView.findViewById(R.id.btnInfo)
        val deleteButton: ImageButton = itemView.findViewById(R.id.btnDelete)

        /**
         * Built once per holder: a center crop followed by rounded corners whose radius comes from
         * a dimension resource, reused on every bind.
         */
        val requestOptions: RequestOptions = RequestOptions().transform(
            CenterCrop(),
            RoundedCorners(itemView.context.resources.getDimensionPixelSize(R.dimen.image_rounded_corner))
        )

        /**
         * The thumbnail takes both click and long press; every other control takes only clicks, so
         * a long press works only on the thumbnail.
         */
        init {
            thumbnail.setOnClickListener(this)
            thumbnail.setOnLongClickListener(this)
            contentContainer.setOnClickListener(this)
            closeButton.setOnClickListener(this)
            pauseButton.setOnClickListener(this)
            retryButton.setOnClickListener(this)
            playButton.setOnClickListener(this)
            shareButton.setOnClickListener(this)
            infoButton.setOnClickListener(this)
            deleteButton.setOnClickListener(this)
        }

        /**
         * A negative adapterPosition means the row is being removed or its position is not yet
         * known, so the click is dropped instead of indexing computedItems.
         */
        override fun onClick(v: View) {
            if (adapterPosition < 0) {
                return
            }
            val item = getItemAt(adapter, adapterPosition)
            // Cancel stops any merge and deletes the task's cache files before the media is
            // removed from the manager; an item with no task in taskMap is still removed.
            if (closeButton == v) {
                // 取消
                val downloadTask = adapter.downloadManager.taskMap[item.key]
                if (downloadTask != null) {
                    downloadTask.stopMerge()
                    downloadTask.deleteCacheFiles()
                }
                adapter.downloadManager.removeMedia(item)
            } else if (pauseButton == v) {
                if (adapter.downloadManager.isPaused(item)) {
                    val downloadTask = adapter.downloadManager.taskMap[item.key]
                    downloadTask?.resume()
                } else {
                    val downloadTask = adapter.downloadManager.taskMap[item.key]
                    downloadTask?.stopMerge()
                }
                adapter.notifyItemChanged(adapterPosition)
            } else if (retryButton == v) {
                adapter.onRetryClick?.invoke(item)
            } else if (deleteButton == v) {
                adapter.onDeleteClick?.invoke(item)
            } else if (playButton == v || thumbnail == v) {
                adapter.onThumbnailClick?.invoke(item)
            } else if (shareButton == v) {
                adapter.onShareClick?.invoke(item)
            } else if (infoButton == v) {
                // The info button and content area only open details for items that report
                // isDownloaded(); on other items the tap does nothing.
                if (item.isDownloaded())
                    adapter.onInfoClick?.invoke(item)
            } else if (contentContainer == v) {
                if (item.isDownloaded())
                    adapter.onInfoClick?.invoke(item)
            }
        }

        /**
         * Returning true consumes the long press so no click follows it; the guard returns false
         * for a row that has no position.
         */
        override fun onLongClick(v: View): Boolean {
            if (adapterPosition < 0) {
                return false
            }
            val item = getItemAt(adapter, adapterPosition)
            adapter.onItemLongClick?.invoke(item)
            return true
        }

    }

    /**
     * The inflated ad layout must have a NativeAdView as its root, since the cast here fails for
     * any other root.
     */
    class NativeAdHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adView = itemView as NativeAdView
    }

    /**
     * Wraps the FrameLayout made for view type 6; the ad view is added to it during bind.
     */
    class AdContainerHolder(val container: View) : RecyclerView.ViewHolder(container)

    /**
     * Square grid cell; unlike the other holders it does not store the adapter and reaches it
     * through bindingAdapter on each event.
     */
    class GridItemHolder(adapter: DownloadMediaInfoTaskAdapter, itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        val logo: ImageView = itemView.findViewById(R.id.ivLogo)
        val duration: TextView = itemView.findViewById(R.id.tvDuration)
        val requestOptions: RequestOptions = RequestOptions().transform(
            CenterCrop(), RoundedCorners(
                itemView.context.resources.getDimensionPixelSize(R.dimen.image_rounded_corner)
            )
        )

        init {
            thumbnail.setOnClickListener(this)
            thumbnail.setOnLongClickListener(this)
        }

        /**
         * Any click on the cell goes to onThumbnailClick, since the thumbnail is the only view
         * that has this listener.
         */
        override fun onClick(v: View) {
            if (adapterPosition < 0) {
                return
            }
            val adapter = bindingAdapter as DownloadMediaInfoTaskAdapter
            val item = adapter.computedItems[adapterPosition]
            adapter.onThumbnailClick?.invoke(item)
        }

        override fun onLongClick(v: View): Boolean {
            if (adapterPosition < 0) {
                return false
            }
            val adapter = bindingAdapter as DownloadMediaInfoTaskAdapter
            val item = adapter.computedItems[adapterPosition]
            adapter.onItemLongClick?.invoke(item)
            return true
        }
    }

    /**
     * Detail grid cell; tapping the info row or the more button both go to onMoreClick, and the
     * thumbnail goes to onThumbnailClick.
     */
    class GridDetailHolder(val adapter: DownloadMediaInfoTaskAdapter, itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        val logo: ImageView = itemView.findViewById(R.id.ivLogo)
        val duration: TextView = itemView.findViewById(R.id.tvDuration)
        val size: TextView = itemView.findViewById(R.id.tvSize)
        val downloadTime: TextView = itemView.findViewById(R.id.tvDownloadTime)
        val infoRow: View = itemView.findViewById(R.id.rlInfo)
        val moreButton: ImageView = itemView.findViewById(R.id.ivMore)

        val requestOptions: RequestOptions = RequestOptions().transform(
            CenterCrop(), RoundedCorners(
                itemView.context.resources.getDimensionPixelSize(R.dimen.image_rounded_corner)
            )
        )

        init {
            thumbnail.setOnClickListener(this)
            thumbnail.setOnLongClickListener(this)
            infoRow.setOnClickListener(this)
            moreButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (adapterPosition < 0) {
                return
            }
            val item = getItemAt(adapter, adapterPosition)
            if (thumbnail == v) {
                adapter.onThumbnailClick?.invoke(item)
            } else if (moreButton == v || infoRow == v) {
                adapter.onMoreClick?.invoke(item)
            }
        }

        override fun onLongClick(v: View): Boolean {
            if (adapterPosition < 0) {
                return false
            }
            val item = getItemAt(adapter, adapterPosition)
            adapter.onItemLongClick?.invoke(item)
            return true
        }
    }

    /**
     * Guide row shown when the list is empty and showEmptyGuide is set; only its text view
     * responds to clicks.
     */
    class EmptyGuideHolder(adapter: DownloadMediaInfoTaskAdapter, itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener  {
        val guideText: TextView = itemView.findViewById(R.id.tvGuide)

        init {
            guideText.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (guideText == v) {
                val adapter = bindingAdapter as DownloadMediaInfoTaskAdapter
                adapter.onGuideClick?.invoke()
            }
        }
    }

    /**
     * Rebuilds computedItems from mediaItems and redraws the whole list; it reads spanCount, so it
     * should run after updateLayoutManager has set the layout for the current data.
     */
    fun rebuildItems() {
        val newItems = ArrayList(mediaItems)
        var adIndex = -1
        if (null != adItem) {
            val insertPosition = mediaItems.size
            // 单列时广告插在第二项之后，多列时插在第一行之后，数量不足则插在最后
            adIndex = if (spanCount == 1) {
                if (insertPosition < 2) {
                    insertPosition
                } else {
                    2
                }
            } else {
                // Several columns: the row count is rounded up, and any nonzero count places the
                // ad after one full row. With spanCount 3 and 5 items, ceil(5/3)=2 gives index 3;
                // with 2 items the index 3 is not below 2, so the ad goes to index 2, at the end;
                // with 0 items it lands at 0.
                var adRowIndex = ceil(insertPosition.toFloat() / spanCount).toInt()
                if (adRowIndex < 1) {
                    adRowIndex *= spanCount
                } else {
                    adRowIndex = spanCount * 1
                }
                if (adRowIndex < insertPosition) {
                    adRowIndex
                } else {
                    insertPosition
                }
            }
        }
        if(adIndex >= 0) {
            newItems.add(adIndex, PlaceholderItems.nativeAdItem)
        }
        // The guide goes after any ad, so an empty list with an ad computes to [ad, guide].
        if(mediaItems.isEmpty() && showEmptyGuide) {
            newItems.add(PlaceholderItems.emptyItem)
        }
        computedItems = newItems
        // A full refresh is used because positions before and after the rebuild need not match.
        notifyDataSetChanged()
    }

    /**
     * Swaps in the layout manager and spacing decoration for the current viewMode and item count;
     * it first drops the last item decoration, which is the one added by its previous call, so
     * repeated calls do not stack spacing.
     */
    fun updateLayoutManager() {
        val recyclerView = this.recyclerView ?: return
        if(recyclerView.itemDecorationCount >= 1) {
            recyclerView.removeItemDecorationAt(recyclerView.itemDecorationCount - 1)
        }
        val ctx = recyclerView.context
        // An empty list always gets the linear layout, even in a grid mode, so the ad and guide
        // rows use the full width.
        if (viewMode == 0 || mediaItems.isEmpty()) {
            var layoutManager = LinearLayoutManager(ctx)
            recyclerView.layoutManager = layoutManager
            val decoration = SectionItemDecoration(this, ctx.resources.getDimensionPixelSize(R.dimen.download_item_pad_ver))
            recyclerView.addItemDecoration(decoration)
            itemWidth = 0
            spanCount = 1
        } else {
            val resources = ctx.resources
            val displayMetrics = DisplayMetrics().also {
                (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .defaultDisplay.getMetrics(it)
            }
            // Screen width is turned into dp and back into pixels through densityDpi; with
            // widthPixels 1080, density 3 and densityDpi 480 this gives 360 dp and again 1080 px.
            val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density).toInt()
            val realDisplayMetrics = DisplayMetrics().also {
                (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .defaultDisplay.getMetrics(it)
            }
            val realScreenWidth = (realDisplayMetrics.densityDpi * screenWidthDp.toFloat() / 160f).toInt()
            var widthItem: Int
            var spacing: Int
            if (viewMode == 1) {
                spanCount = 3
                spacing = resources.getDimensionPixelSize(R.dimen.grid_item_spacer)
            } else {
                spanCount = 2
                spacing = resources.getDimensionPixelSize(R.dimen.grid_item_detail_spacer)
            }
            // Column width leaves room for a spacer on both sides of every column: with 1080 px, 3
            // columns and a 12 px spacer, (1080 - 4*12)/3 = 344 px.
            widthItem = (realScreenWidth - (spanCount + 1) * spacing) / spanCount
            val layoutManager = MediaInfoGridLayoutManager(ctx, spanCount, this)
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(SpacingItemDecoration(spacing))
            itemWidth = widthItem
        }
    }

    /**
     * Adds the same spacing on all four sides of every child in the grids, so two neighbouring
     * cells are separated by twice the spacing.
     */
    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            val layoutParams = view.layoutParams as RecyclerView.LayoutParams
            layoutParams.isItemRemoved
            outRect.set(0, 0, 0, 0)
            outRect.left += spacing
            outRect.right += spacing
            outRect.top += spacing
            outRect.bottom += spacing
        }
    }

    /**
     * Grid whose span lookup gives the ad placeholder the whole row, so the ad sits alone between
     * rows of cells.
     */
    class MediaInfoGridLayoutManager(context: Context, spanCount: Int, val adapter: DownloadMediaInfoTaskAdapter) :
        GridLayoutManager(context, spanCount) {

        init {
            spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Finds the ad position with indexOf on every call, so the lookup stays
                        // correct after rebuildItems moves the ad; spanCount here is the grid's
                        // own span count.
                        if (position == adapter.computedItems.indexOf(PlaceholderItems.nativeAdItem)) {
                            return spanCount
                        } else {
                            return 1
                        }
                    }
                }
        }
    }

    /**
     * List-mode spacing: only the ad row and the row just after it get top spacing, which sets the
     * ad apart from its neighbours, and all other rows touch.
     */
    class SectionItemDecoration(private val adapter: DownloadMediaInfoTaskAdapter, private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            val layoutParams = view.layoutParams as RecyclerView.LayoutParams
            layoutParams.isItemRemoved
            outRect.set(0, 0, 0, 0)
            val adIndex = adapter.computedItems.indexOf(PlaceholderItems.nativeAdItem)
            val pos = parent.getChildAdapterPosition(view)
            // An ad at position 0 gets top spacing only when the guide is disabled; with the guide
            // enabled the ad sits flush at the top.
            if (pos == adIndex) {
                if(pos > 0) {
                    outRect.top += spacing
                } else if(!adapter.showEmptyGuide){
                    outRect.top += spacing
                }
            } else if (pos == adIndex + 1 && adIndex >= 0) {
                if(pos >= 0) {
                    if(adapter.computedItems.indexOf(PlaceholderItems.emptyItem) != pos) {
                        outRect.top += spacing
                    }
                } else {
                    outRect.top += spacing
                }
            }
        }
    }
}
