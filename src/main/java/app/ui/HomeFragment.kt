/*
 * Runs the home screen, where a link is pasted or typed and then submitted, above a list of
 * download tasks. Text reaches the edit box from the clipboard, from the paste controls or from a
 * "validateUrl" argument. Each submit sets pendingUrl, which, like most LiveData fields here, is
 * observed in onCreateView by a DownloadObserver given a number. The list adapter's callbacks open
 * the player, share a file, show the detail sheet, confirm a delete or retry a download.
 * onCreateView must run before onResume and the click handlers, because they use binding and the
 * launchers it registers.
 */
package app.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.session.LoginSession
import app.databinding.FragmentDownloadBinding
import app.dialog.CellularWarningDialog
import app.dialog.DownloadDialogClickListener
import app.dialog.MediaInfoDetailSheet
import app.model.MediaInfo
import app.result.LoginResultCallback
import app.settings.AppSettings
import app.util.CallbackAdapter
import app.viewmodel.MediaModelView
import com.all.social.video.downloader.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.activity.LoginActivity
import com.video.downloader.activity.MainActivity
import com.video.downloader.adapter.DownloadMediaInfoTaskAdapter
import com.video.downloader.ads.AdsManager
import com.video.downloader.player.PlayerActivity
import java.util.concurrent.atomic.AtomicBoolean

class HomeFragment : Fragment(), View.OnClickListener {
    val mediaList = MutableLiveData<List<MediaInfo>>()
    val checkingUrl = MutableLiveData<Boolean>()
    /**
     * Seeded with LoginSession.isLoggedIn() when the fragment is constructed, so it holds that
     * state until something writes it again.
     */
    val isFbLoggedIn = MutableLiveData(LoginSession.isLoggedIn())
    /**
     * Private mirror of loadingState that only toggles binding.loading, and is set from
     * onLoadingStateChanged.
     */
    private val progressVisible = MutableLiveData<Boolean>()
    /**
     * One observer instance is kept so that onPause removes exactly the observer that onResume
     * added.
     */
    private val stateObserver: UrlCheckObserver = UrlCheckObserver(this)
    lateinit var binding: FragmentDownloadBinding

    /**
     * Carries a command string: onClick writes "show_login" or "show_logout", and the observer
     * numbered 6 receives it.
     */
    val dialogEvent = MutableLiveData("")

    /**
     * Observed twice: onLoadingStateChanged drives the button and spinner, and the
     * DownloadObserver numbered 3 also receives every value.
     */
    val loadingState = MutableLiveData(false)
    /**
     * Receives each submitted link, whether from the download button, submitPastedUrl or the
     * validateUrl argument.
     */
    val pendingUrl = MutableLiveData<String?>()
    private var isPending = false
    /**
     * Null until onCreateView registers it with a CallbackAdapter as the result callback.
     */
    @JvmField var storagePermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Registered in onCreateView; LogoutDialogCallback reads it and skips the launch while it is
     * still null.
     */
    var loginLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Set when onCreateView submits a validateUrl argument, so the next onResume does not
     * overwrite that link from the clipboard.
     */
    private val skipClipboardCheck = AtomicBoolean(false)

    // Phương thức hỗ trợ dán clipboard
    fun pasteClipboardText() {
        // Puts the first clipboard item's text in the box only if AppSettings.isValidUrl accepts
        // it; any other content leaves the box as it was.
        val context = context ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip

        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val currentClip = clipboardManager.primaryClip
        // An empty clipboard, or a clip with no items, yields null and nothing is pasted.
        val item = if ((currentClip != null) && (currentClip.itemCount > 0) && (clip != null)) clip.getItemAt(0) else null
        val pasteText = item?.coerceToText(context)
        // These checks matter because onResume calls this 200 ms later, when the view or activity
        // may already be gone.
        if (pasteText != null && view != null && activity != null && !isDetached) {
            val text = pasteText.toString()
            if (AppSettings.isValidUrl(text)) {
                binding.urlEditText.setText(text)
            }
        }
    }

    // Phương thức xử lý paste URL
    fun submitPastedUrl() {
        // Pastes first, so a valid link on the clipboard replaces the box text; whatever the box
        // then holds becomes the pending URL.
        pasteClipboardText()
        val url = binding.urlEditText.text
        pendingUrl.value = url
    }


    override fun onResume() {
        super.onResume()

        // The observer is added on every resume and removed in onPause, so it is attached only
        // while the fragment is resumed.
        AppSettings.urlToCheck.observe(viewLifecycleOwner, stateObserver)

        if (view != null) {
            if (!skipClipboardCheck.get()) {
                // Re-read the clipboard shortly after the screen comes back
                view?.postDelayed({ pasteClipboardText() }, 200)
            }
            // The skip covers one resume only, and later resumes read the clipboard again.
            skipClipboardCheck.set(false)
        }
    }

    override fun onPause() {
        AppSettings.urlToCheck.removeObserver(stateObserver)
        super.onPause()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A screen view is logged each time the view is created, not once per fragment instance.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "HomeScreenView")
        })

        binding = FragmentDownloadBinding.inflate(inflater, container, false)
        // Unlike pasteClipboardText, this puts any clipboard text in the box without the URL
        // check.
        binding.urlEditText.setOnPasteClickListener {
            setMainActivityFlag()
            val context = requireContext()
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip

            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val currentClip = clipboardManager.primaryClip
            val item = if ((currentClip != null) && (currentClip.itemCount > 0) && (clip != null)) clip.getItemAt(0) else null
            val pasteText = item?.coerceToText(context)
            if (pasteText != null) {
                binding.urlEditText.setText(pasteText.toString())
            }
        }

        // The application's shared download manager feeds the adapter and every list callback
        // below.
        val mediaInfoTaskManager = VideoDownloaderApplication.getInstance().downloadManager
        val adapter = DownloadMediaInfoTaskAdapter(mediaInfoTaskManager, binding.rvList, 0, false).apply {
            onThumbnailClick = { info ->
                setMainActivityFlag()

                if (info.isDownloaded()) {
                    // Only finished downloads open the player; a thumbnail tap on an unfinished
                    // one only sets the activity flag.
                    PlayerActivity.start(requireContext(), info, mediaInfoTaskManager.getMediaUrl(info))
                }
            }
            onShareClick = { info ->
                setMainActivityFlag()
                mediaInfoTaskManager.shareMedia(requireContext(), info)
            }
            // A sheet already shown under this tag is dismissed first, so a second tap replaces it
            // instead of stacking another.
            onInfoClick = { info ->
                setMainActivityFlag()
                parentFragmentManager.findFragmentByTag("DialogMediaInfoDetail")?.let {
                    (it as? DialogFragment)?.dismiss()
                }
                MediaInfoDetailSheet(info).show(parentFragmentManager, "DialogMediaInfoDetail")
            }
            // The confirmation can't be dismissed by tapping outside; OK hands the item to
            // DownloadDialogClickListener with 1.
            onDeleteClick = { info ->
                setMainActivityFlag()

                val context = requireContext()
                AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.confirm_delete_file_message))
                    .setNegativeButton(R.string.cancel_button_label) { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton(R.string.ok_button_label, DownloadDialogClickListener(info, 1))
                    .setCancelable(false)
                    .create()
                    .show()
            }
            // Does nothing once the fragment has lost its context.
            onRetryClick = { info ->
                setMainActivityFlag()
                if (context != null) {
                    // On mobile data with Wi-Fi only set, the user picks: download now, or wait for
                    // Wi-Fi. Otherwise the download resumes with false.
                    if (mediaInfoTaskManager.isWifiOnlyOnMobileData(requireContext())) {
                        CellularWarningDialog(info, CellularChoiceLambda(mediaInfoTaskManager, info))
                            .show(parentFragmentManager, "DialogDownloadWithCellular")
                    } else {
                        mediaInfoTaskManager.resumeDownload(info, false)
                    }
                }
            }

            // viewMode must be set before updateLayoutManager and rebuildItems read it.
            viewMode = 0
            updateLayoutManager()
            rebuildItems()
        }

        binding.rvList.adapter = adapter
        binding.rvList.setItemAnimator(null)
        // The view model is scoped to this fragment, not the activity, and is built by the
        // application factory.
        val viewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
        ).get(MediaModelView::class.java)
        // The active downloads fill the list; the results of a link check open the quality sheet.
        viewModel.mediaInfos.observe(viewLifecycleOwner, DownloadObserver(this, 0))
        mediaList.observe(viewLifecycleOwner, DownloadObserver(this, 1))
        checkingUrl.observe(viewLifecycleOwner, DownloadObserver(this, 2))
        // Only true shows the spinner, while false or null hide it.
        progressVisible.observe(viewLifecycleOwner) { visible: Boolean? ->
            binding.loading.setVisibility(
                if (visible == true) View.VISIBLE else View.GONE
            )
        }
        loadingState.observe(viewLifecycleOwner, this::onLoadingStateChanged)
        loadingState.observe(viewLifecycleOwner, DownloadObserver(this, 3))
        pendingUrl.observe(viewLifecycleOwner, DownloadObserver(this, 4))
        isFbLoggedIn.observe(viewLifecycleOwner, DownloadObserver(this, 5))

        // Assigned on each view creation: when a download completes, its item is removed and the
        // list is rebuilt. An item missing from the list gives index -1 and is ignored.
        mediaInfoTaskManager.onCompleteListener = { info ->
            if (binding.rvList.getAdapter() != null) {
                val taskAdapter = binding.rvList.getAdapter() as DownloadMediaInfoTaskAdapter
                val targetPos = taskAdapter.mediaItems.indexOf(info)
                if (targetPos >= 0) {
                    taskAdapter.mediaItems.removeAt(targetPos)
                    taskAdapter.rebuildItems()
                }
            }
        }

        // Only true shows the signed-in icon, while false or null show the add-person icon.
        LoginSession.loginStatus.observe(viewLifecycleOwner, Observer<Boolean?> {
            if (it != true) {
                binding.loginButton.setIconResource(R.drawable.ic_outline_person_add);
            } else {
                binding.loginButton.setIconResource(R.drawable.ic_old_authorization);
            }
        })


        dialogEvent.observe(viewLifecycleOwner, DownloadObserver(this, 6))

        // Both launchers are registered here, before the fragment is started, as
        // registerForActivityResult requires.
        storagePermissionLauncher = registerForActivityResult(RequestPermission(), CallbackAdapter(mediaInfoTaskManager, this) as ActivityResultCallback<Boolean>);
        loginLauncher = registerForActivityResult(StartActivityForResult(), LoginResultCallback(this));
        binding.loginButton.setOnClickListener(this);
        binding.settingsButton.setOnClickListener(this);
        binding.historyButton.setOnClickListener(this);
        binding.removeAdsButton.setOnClickListener(this);
        binding.tutorialButton.setOnClickListener(this);
        binding.downloadButton.setOnClickListener(this);
        binding.pasteButton.setOnClickListener(this);



        AdsManager.observeAdLoad(viewLifecycleOwner, DownloadObserver(this, 7));
        // Assumes the host is MainActivity, and attaches the purchase observer only when it has a
        // billing manager.
        val billingManager = (requireActivity() as MainActivity).billingManager;
        if (billingManager != null) {
            billingManager.purchasedSkus.observe(viewLifecycleOwner, PurchasedSkusObserver(billingManager, this));
        }



        // A non-empty argument that passes isValidUrl is shown and submitted at once. One that
        // fails leaves the box empty and skipClipboardCheck false, so onResume still reads the
        // clipboard.
        val validateUrl = arguments?.getString("validateUrl") ?: "";
        if (!validateUrl.isEmpty()) {
            val valid = AppSettings.isValidUrl(validateUrl);
            if (valid) {
                binding.urlEditText.setText(validateUrl);
                pendingUrl.setValue(validateUrl);
                // Submitted once: a view made again for this fragment does not submit it again.
                arguments?.remove("validateUrl")
                skipClipboardCheck.set(true);
            }
        }
        return binding.root;
    }

    /**
     * The download button is disabled while loading is true and enabled again when it turns false.
     */
    private fun onLoadingStateChanged(isLoading: Boolean) {
        binding.downloadButton.setEnabled(!isLoading)
        progressVisible.value = isLoading
    }

    /**
     * Sets backPressedOnce on the host MainActivity before each user action handled here, and is
     * skipped when there is no activity.
     */
    private fun setMainActivityFlag() {
        if (activity != null) {
            (requireActivity() as MainActivity).backPressedOnce.set(true)
        }
    }

    override fun onClick(view: View?) {
        setMainActivityFlag()
        // Clicks that arrive after the view is gone or the fragment is detached are dropped.
        val isValid = activity != null && this.view != null && !isDetached;
        if (!isValid) {
            return
        }

        val activity = requireActivity() as MainActivity
        var fragment: Fragment?
        if (view === binding.historyButton) {
            fragment = DownloadedHistoryFragment()
            activity.showFragment(fragment, "FragmentDownloadedHistory", true)
        } else if (view === binding.removeAdsButton) {
            activity.billingManager?.launchBillingFlow(requireActivity())
        } else if (view === binding.settingsButton) {
            fragment = SettingsFragment()
            activity.showFragment(fragment, "FragmentSettings", true)
        } else if (view === binding.tutorialButton) {
            activity.showTutorial()
        } else if (view === binding.loginButton) {
            // No dialog is shown here; the choice is posted on dialogEvent for its observer.
            if (LoginSession.isLoggedIn()) {
                dialogEvent.value = "show_logout"
            } else {
                dialogEvent.value = "show_login"
            }
        } else if (view === binding.downloadButton) {
            if (activity != null) {
                val old = binding.urlEditText.text
                // When the remote flag is true, missing or not a Boolean, the link is submitted
                // from the interstitial ad's callback; only false submits it at once.
                val showInterDownload = AdsManager.defaultConfig["show_inter_button_download"] as? Boolean ?: true
                if (showInterDownload) {
                    AdsManager.showInterstitialAd(requireActivity()) {
                        pendingUrl.setValue(old)
                    }
                } else {
                    pendingUrl.setValue(old)
                }
            }
        } else if (view === binding.pasteButton) {
            // Like the edit box's paste listener, this pastes any clipboard text without checking
            // that it is a URL.
            val context = requireContext()

            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboardManager.primaryClip

            val clipboardManager2 = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip2 = clipboardManager2.primaryClip
            val item = if ((clip2 != null) && (clip2.itemCount > 0) && (clip != null)) clip.getItemAt(0) else null
            val text = item?.coerceToText(context)
            if (text != null) {
                binding.urlEditText.setText(text.toString())
            }
        }
    }

    override fun onDestroy() {
        // The adapter's recyclerView is cleared before it is removed, so it keeps no reference to
        // this list.
        val adapter = binding.rvList.getAdapter()
        if (adapter is DownloadMediaInfoTaskAdapter) {
            adapter.recyclerView = null
        }

        binding.rvList.setAdapter(null);

        // Destroys the native ad for 0 and at once requests another with the same 0.
        AdsManager.manager.destroyNativeAd(0);
        AdsManager.requestAd(requireContext(), 0);

        // Xog thì release hoàn toàn
        for (parser in AppSettings.parsers) {
            parser.cancel();
        }
        super.onDestroy();
    }
}
