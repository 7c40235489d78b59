/*
 * Routes LiveData updates from the home fragment to UI actions through one generic observer, where
 * the integer type picks how each value is cast and handled. Media lists are either sorted into
 * the list adapter or opened in a quality sheet. Boolean flags toggle the progress and invalid-URL
 * sheets. A pasted link must pass network, URL validity and, below Android 10, storage permission
 * checks before lookup, and dialog event strings raise login or logout prompts. Every branch works
 * on the fragment's binding, its fragment manager and its LiveData fields, so views must be bound
 * when a value arrives. Sheets are shown under fixed tags, and an earlier sheet found under the
 * same tag is dismissed first.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.all.social.video.downloader.R
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter
import com.video.downloader.ads.AdsManager
import ads.max.AdHolder
import app.dialog.QualitySheet
import app.dialog.InvalidUrlSheet
import app.dialog.CancelCallbackListener
import app.dialog.ButtonCallbackListener
import app.dialog.DownloadDialogClickListener
import app.dialog.CloseDialogListener
import app.dialog.DismissDialogListener
import app.model.MediaInfo
import app.settings.AppSettings
import app.session.LoginSession
import stats.AdConfig
import app.util2.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.HashMap

//fragment download observer
class DownloadObserver<T>(
    private val fragment: HomeFragment,
    private val type: Int
) : Observer<T> {
    /**
     * The payload type depends on type: 0 and 1 take a list of MediaInfo, 2, 3 and 5 take a
     * Boolean, 4 takes a String link, 6 takes a String dialog event, and any other type takes a
     * HashMap of ad holders. A payload of the wrong type throws ClassCastException at the cast.
     */
    override fun onChanged(mediaInfo: T) {
        when (type) {
            // A null list is skipped, so the adapter keeps whatever it showed before.
            0 -> { //download update
                @Suppress("UNCHECKED_CAST")
                val mediaList = mediaInfo as List<MediaInfo>?
                if (mediaList != null) {
                    // sortedWith returns a new list in the order DescendingItemComparator defines,
                    // and the input list is left as it was.
                    val sortedMedia = mediaList.sortedWith(DescendingItemComparator())
                    // The cast assumes the recycler view's adapter was already set to a
                    // DownloadMediaInfoTaskAdapter; any other adapter, or none, throws here.
                    val adapter = fragment.binding.rvList.adapter as DownloadMediaInfoTaskAdapter
                    // The adapter's own list is cleared and refilled in place. After that,
                    // updateLayoutManager runs before rebuildItems, in that order.
                    adapter.mediaItems.clear()
                    adapter.mediaItems.addAll(sortedMedia)
                    adapter.updateLayoutManager()
                    adapter.rebuildItems()
                }
            }
            // The cast here is non-null. A non-empty list opens the quality sheet, and an empty
            // list turns the URL field to the error color and shows a toast.
            1 -> { //load done
                @Suppress("UNCHECKED_CAST")
                val mediaList = mediaInfo as List<MediaInfo>
                with(fragment) {
                    if (mediaList.isNotEmpty()) {
                        val urlInput = binding.urlEditText
                        val typedValue = TypedValue()
                        // With resolveRefs true, typedValue.data holds the final color. This
                        // restores the normal edit-text color after the error color set in the
                        // empty-list branch.
                        urlInput.context.theme.resolveAttribute(R.attr.textColorEdit, typedValue, true)
                        urlInput.setTextColor(typedValue.data)
                        (parentFragmentManager.findFragmentByTag("BottomSheetDownload") as? DialogFragment)?.dismiss()
                        // Any open download sheet has already been dismissed, so the new
                        // QualitySheet takes over the BottomSheetDownload tag.
                        val downloadSheetDialog =
                            QualitySheet(mediaList)
                        downloadSheetDialog.show(parentFragmentManager, "BottomSheetDownload")
                    } else {
                        val urlInput = binding.urlEditText
                        val typedValue = TypedValue()
                        urlInput.context.theme.resolveAttribute(
                            R.attr.colorError,
                            typedValue,
                            true
                        )
                        urlInput.setTextColor(typedValue.data)
                        // The toast is skipped when the fragment has no context, and runCatching
                        // swallows any failure from building or showing it.
                        context?.let {
                            runCatching {
                                Toast.makeText(
                                    it,
                                    it.resources.getText(R.string.no_media_found),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }
            // A null value changes nothing. Otherwise any open progress dialog is dismissed, and
            // only true shows a fresh CheckingUrlDialog, so false simply hides it.
            2 -> {
                val show = mediaInfo as Boolean?
                with(fragment) {
                    if (show != null) {
                        (parentFragmentManager.findFragmentByTag("CheckURLProgress") as? DialogFragment)?.dismiss()
                        if (show) {
                            val checkingUrlDialog =
                                CheckingUrlDialog()
                            checkingUrlDialog.show(
                                parentFragmentManager,
                                "CheckURLProgress"
                            )
                        }
                    }
                }
            }
            // Only true acts: it sets loadingState to false, then shows the invalid-URL sheet.
            // False does nothing.
            3 -> {
                val show = mediaInfo as Boolean
                with(fragment) {
                    if (show) {
                        loadingState.value = false
                        runCatching {
                            // Because runCatching is inline, this return leaves onChanged
                            // entirely, so no sheet is shown for a detached fragment or one
                            // without an activity or view.
                            if (isDetached || activity == null || view == null) return
                            val fm = parentFragmentManager
                            (fm.findFragmentByTag("InvalidUrlBottomSheet") as? DialogFragment)?.dismiss()
                            val notInvalidUrlSheetDialog =
                                InvalidUrlSheet()
                            // Confirming the sheet runs ShowTutorialAction bound to this fragment.
                            notInvalidUrlSheetDialog.onConfirm =
                                ShowTutorialAction(this)
                            notInvalidUrlSheetDialog.show(fm, "InvalidUrlBottomSheet")
                        }
                    }
                }
            }
            // A null link is ignored. A non-null link clears pendingUrl first, so it is consumed
            // before any check, including the early returns below.
            4 -> {
                val link = mediaInfo as String?
                with(fragment) {
                    if (link != null) {
                        pendingUrl.value = null
                        // Without a context, only an analytics event is logged, and only when
                        // AppSettings recognizes a source type for the link.
                        if (context != null) {
                            val context = requireContext()
                            if (NetworkUtils.isConnected(context)) {
                                if (AppSettings.isValidUrl(link)) {
                                    // The storage permission is checked only below Android 10 (API
                                    // 29). On newer versions the link goes straight to the lookup.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        // The permission result is logged either way, and only the
                                        // boolean is used afterwards.
                                        val hasPermission =
                                            if (ContextCompat.checkSelfPermission(
                                                    requireContext(),
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                ) == PackageManager.PERMISSION_GRANTED
                                            ) {
                                                Log.i(
                                                    "PermissionUtils",
                                                    "Permission granted: " + Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                )
                                                true
                                            } else {
                                                Log.i(
                                                    "PermissionUtils",
                                                    "Permission NOT granted: " + Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                )
                                                false
                                            }
                                        if (!hasPermission) {
                                            // With a rationale the user sees an explanation dialog
                                            // first; otherwise the system request is launched, and
                                            // nothing happens if storagePermissionLauncher is null.
                                            if (shouldShowRequestPermissionRationale(
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                )
                                            ) {
                                                this.context?.let {
                                                    AlertDialog.Builder(it).setTitle(
                                                        it.getString(R.string.desc_storage_permission_title)
                                                    ).setMessage(
                                                        it.getString(R.string.desc_storage_permission_msg)
                                                    ).setNegativeButton(
                                                        R.string.cancel_button_label,
                                                        DismissDialogListener.INSTANCE
                                                    ).setPositiveButton(
                                                        R.string.ok_button_label,
                                                        DownloadDialogClickListener(this)
                                                    ).setCancelable(false).create().show()
                                                }
                                            } else {
                                                storagePermissionLauncher?.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            }
                                            // Returning here stops processing of this link, and
                                            // pendingUrl was already cleared above.
                                            return
                                        }
                                    }
                                    // A check with status 0 and at least one item is posted to
                                    // AppSettings.urlToCheck for its observer. Any other result
                                    // sets checkingUrl to true and starts fetchMedia on the IO
                                    // dispatcher.
                                    val checkResult = AppSettings.check(link)
                                    if (checkResult.status == 0 && checkResult.items.isNotEmpty()) {
                                        AppSettings.urlToCheck.value = link
                                    } else {
                                        checkingUrl.value = true
                                        // GlobalScope ties the fetch to no lifecycle, so it keeps
                                        // running even if the fragment is destroyed.
                                        GlobalScope.launch(Dispatchers.IO) {
                                            AppSettings.fetchMedia(link)
                                        }
                                    }
                                } else {
                                    // An invalid link sets loadingState to true and logs an error
                                    // event. For example, an empty link logs error_empty_link. A
                                    // link like "abc" makes toHttpUrl throw, so runCatching yields
                                    // null and the event logs invalid_host.
                                    loadingState.value = true
                                    if (link.isEmpty()) {
                                        AdConfig.logDownloadClick(
                                            "error",
                                            "error_empty_link"
                                        )
                                    } else {
                                        val parsedUrl =
                                            runCatching { link.toHttpUrl() }.getOrNull()
                                        val errorHost = parsedUrl?.host
                                        AdConfig.logDownloadClick(
                                            "error",
                                            "error_wrong_link",
                                            null,
                                            errorHost ?: "invalid_host"
                                        )
                                    }
                                }
                            } else {
                                // With no network, a cancelable alert is shown. The source type is
                                // logged only when getSourceType returns one.
                                context.let {
                                    AlertDialog.Builder(it).setTitle(R.string.no_internet_title)
                                        .setMessage(it.getString(R.string.no_internet_msg))
                                        .setPositiveButton(
                                            R.string.ok_button_label,
                                            CloseDialogListener.INSTANCE
                                        ).setCancelable(true).create().show()
                                }
                                // This local type shadows the observer's type property within this
                                // branch.
                                val type = AppSettings.getSourceType(link)
                                if (type != null) {
                                    AdConfig.logDownloadClick(
                                        type,
                                        "error_no_network"
                                    )
                                }
                            }
                        } else {
                            val type = AppSettings.getSourceType(link)
                            if (type != null) {
                                AdConfig.logDownloadClick(
                                    type,
                                    "error_no_context"
                                )
                            }
                        }
                    }
                }
            }
            // Swaps the login status icon according to the boolean.
            5 -> {
                val loggedIn = mediaInfo as Boolean
                fragment.binding.fbLoginStatus.setImageResource(
                    if (loggedIn) {
                        R.drawable.ic_fb_status_login
                    } else {
                        R.drawable.ic_fb_status_no_login
                    }
                )
            }
            // An empty string is skipped. A non-empty event is consumed by resetting dialogEvent
            // to "" before anything else.
            6 -> {
                val dialogType = mediaInfo as String
                with(fragment) {
                    if (dialogType.isNotEmpty()) {
                        dialogEvent.value = ""
                        // With no activity the event is dropped, since dialogEvent was already
                        // reset.
                        if (activity == null) return
                        // isFbLoggedIn is refreshed from LoginSession on every non-empty event,
                        // even one that matches none of the strings below.
                        isFbLoggedIn.value = LoginSession.isLoggedIn()
                        // Event strings other than these three show nothing.
                        when (dialogType) {
                            "show_logout" -> {
                                // Both buttons and cancellation are routed to the callback through
                                // ButtonCallbackListener and CancelCallbackListener, each with its
                                // own integer code.
                                val context = requireActivity()
                                val callback =
                                    LogoutDialogCallback(
                                        this
                                    )
                                val dialog = AlertDialog.Builder(context)
                                    .setTitle(R.string.logout_fb_desc_title)
                                    .setMessage(context.getString(R.string.logout_fb_desc_msg))
                                    .setPositiveButton(
                                        R.string.logout_button_label,
                                        ButtonCallbackListener(callback, 0)
                                    )
                                    .setNegativeButton(
                                        R.string.cancel_button_label,
                                        ButtonCallbackListener(callback, 1)
                                    )
                                    .setOnCancelListener(CancelCallbackListener(callback, 0))
                                    .setCancelable(true)
                                    .create()
                                // The dialog shows only if its activity is alive. The analytics
                                // call is wrapped in runCatching so a failure there cannot skip
                                // AdsManager.onPopupShown.
                                showIfActivityAlive(dialog)
                                runCatching {
                                    Firebase.analytics.logEvent(
                                        "logout_facebook_popup_show",
                                        null
                                    )
                                }
                                // onPopupShown runs even when showIfActivityAlive skipped the
                                // dialog.
                                AdsManager.onPopupShown()
                            }
                            "show_login" -> {
                                // This branch follows the logout branch's pattern, with login
                                // texts, FacebookLoginConfirmHandler and codes 2, 3 and cancel 1.
                                val context = requireActivity()
                                val callback =
                                    FacebookLoginConfirmHandler(
                                        this
                                    )
                                val dialog = AlertDialog.Builder(context)
                                    .setTitle(R.string.login_fb_desc_title)
                                    .setMessage(context.getString(R.string.login_fb_desc_msg))
                                    .setPositiveButton(
                                        R.string.login_button_label,
                                        ButtonCallbackListener(callback, 2)
                                    )
                                    .setNegativeButton(
                                        R.string.cancel_button_label,
                                        ButtonCallbackListener(callback, 3)
                                    )
                                    .setOnCancelListener(CancelCallbackListener(callback, 1))
                                    .setCancelable(true)
                                    .create()
                                showIfActivityAlive(dialog)
                                runCatching {
                                    Firebase.analytics.logEvent(
                                        "login_facebook_popup_show",
                                        null
                                    )
                                }
                                AdsManager.onPopupShown()
                            }
                            "show_require_login" -> {
                                // This branch uses the required-login texts,
                                // FacebookLoginDismissHandler and codes 4, 5 and cancel 1. It logs
                                // the same analytics event name as show_login.
                                val context = requireActivity()
                                val callback =
                                    FacebookLoginDismissHandler(
                                        this
                                    )
                                val dialog = AlertDialog.Builder(context)
                                    .setTitle(R.string.login_fb_required_title)
                                    .setMessage(context.getString(R.string.login_fb_required_msg))
                                    .setPositiveButton(
                                        R.string.login_button_label,
                                        ButtonCallbackListener(callback, 4)
                                    )
                                    .setNegativeButton(
                                        R.string.cancel_button_label,
                                        ButtonCallbackListener(callback, 5)
                                    )
                                    .setOnCancelListener(CancelCallbackListener(callback, 2))
                                    .setCancelable(true)
                                    .create()
                                showIfActivityAlive(dialog)
                                runCatching {
                                    Firebase.analytics.logEvent(
                                        "login_facebook_popup_show",
                                        null
                                    )
                                }
                                AdsManager.onPopupShown()
                            }
                        }
                    }
                }
            }
            else -> {
                // Only the holder under key 0 is used. If that key is missing, HashMap returns
                // null and adItem is cleared before the rebuild.
                @Suppress("UNCHECKED_CAST")
                val adHolders = mediaInfo as HashMap<Int, AdHolder>
                with(fragment) {
                    val adHolder = adHolders[0]
                    val adapter = binding.rvList.adapter as DownloadMediaInfoTaskAdapter
                    adapter.adItem = adHolder
                    adapter.rebuildItems()
                }
            }
        }
    }

    // Shows the dialog unless its host activity is already finishing or destroyed
    private fun showIfActivityAlive(dialog: Dialog) {
        // The dialog's context may be the activity itself or one ContextWrapper around it. Deeper
        // nesting is not unwrapped and gives null.
        val dialogContext = dialog.context
        val activity = if (dialogContext is Activity) {
            dialogContext
        } else if (dialogContext is ContextWrapper && dialogContext.baseContext is Activity) {
            dialogContext.baseContext as Activity
        } else {
            null
        }
        // When no activity is found the dialog is still shown. Only a known destroyed or finishing
        // activity suppresses it.
        if (activity == null || !(activity.isDestroyed || activity.isFinishing)) {
            dialog.show()
        }
    }
}
