/*
 * Sets up the app's screen flow and services. onCreate applies the stored theme and night mode,
 * and registers remote config defaults from AdsManager, the billing manager and module providers.
 * It then loads usage counters, starts billing, and installs the dynamic_ffmpeg module when it is
 * absent. Screens are fragments shown through showFragment, and fragmentStack keeps their tags so
 * onBackPressed can rebuild the previous screen by tag. On Home, a back press may instead open a
 * rating dialog once usage thresholds are met, and shared text from the launch intent or
 * onNewIntent reaches HomeFragment as its validateUrl argument.
 */
package com.video.downloader.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import billing.BillingSetupListener
import app.iap.IAPManager
import com.android.billingclient.api.BillingClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.video.downloader.VideoDownloaderApplication
import com.video.downloader.ads.AdsManager
import com.video.downloader.dynamic.SplitProvider
import config.ConfigProvider
import config.RemoteConfigManager
import databinding.ActivityMainBinding
import listener.DownloadsLoadedListener
import listener.InitCompleteListener
import modules.ModuleConfigs
import observer.PurchasesObserver
import app.prefs.PreferencesUtil
import app.dialog.RateRequest
import app.dialog.ReviewFlowListener
import app.util.CallbackAdapter
import split.SplitInstallCompleteListener
import split.SplitInstallFailureListener
import stats.AdConfig
import app.ui.DownloadedHistoryFragment
import app.ui.HomeFragment
import app.ui.RateAppDialogFragment
import app.ui.SettingsFragment
import app.ui.TutorialFragment
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {

    /**
     * Stays null until onCreate creates it; onDestroy checks it for null before ending the billing
     * connection.
     */
    var billingManager: IAPManager? = null

    /**
     * Screen tags in display order, with the last one on top. onBackPressed reads last() and pops
     * it, so it must hold at least one tag whenever back is pressed while fragments exist.
     */
    val fragmentStack = ArrayList<String>()
    /**
     * When true, the next back press on Home is consumed with a toast and the flag is cleared, so
     * only the press after that leaves through super.onBackPressed. onCreate sets it when a
     * Settings screen is restored.
     */
    val backPressedOnce = AtomicBoolean(false)

    /**
     * Both branches end in runOnUiThread, which runs the transaction at once when already on the
     * UI thread and posts it otherwise; immediate only wraps it in one more runOnUiThread hop.
     */
    fun showFragment(fragment: Fragment, tag: String, immediate: Boolean) {
        val r = Runnable {
            runOnUiThread(FragmentTransactionRunnable(this, fragment, tag))
        }

        if (immediate) {
            runOnUiThread(r)
        } else {
            r.run()
        }
    }

    /**
     * Back navigation passes an empty validateUrl, while onCreate and onNewIntent pass the shared
     * text.
     */
    fun showHome(validateUrl: String, immediate: Boolean) {
        val fragment = HomeFragment()

        val bundle = Bundle()
        bundle.putString("validateUrl", validateUrl)
        fragment.arguments = bundle

        showFragment(fragment, "FragmentHome", immediate)
    }

    fun showTutorial() {
        val fragment = TutorialFragment()
        showFragment(fragment, "FragmentTutorial", true)
    }

    override fun onBackPressed() {
        val fragments = supportFragmentManager.fragments

        if (fragments.isNotEmpty()) {
            // Kiểm tra trạng thái màn hình chính (Home) để bật Rating an toàn
            if ("FragmentHome" == fragmentStack.last()) {
                // The rating dialog needs a ready review manager and reviewInfo, no earlier
                // rating, and at least 3 app opens and 3 downloads.
                val helper = ratingHelper
                if (helper != null && helper.reviewManager != null && helper.reviewInfo != null &&
                    !AdConfig.hasRated && AdConfig.appOpenCount >= 3 && AdConfig.downloadCount >= 3
                ) {
                    // Both times are cut to whole days since the epoch, so the gap counts UTC day
                    // boundaries. For example, a last ask on day 19000 allows a new ask from day
                    // 19003. A stored time of 0 gives day 0, so the first ask always passes this
                    // check.
                    val now = (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS).toInt()
                    val lastAsk = (AdConfig.lastAskRatingTime / DateUtils.DAY_IN_MILLIS).toInt()
                    if (now - lastAsk >= 3) {
                        ratingHelper?.let {
                            RateAppDialogFragment(it).show(
                                supportFragmentManager, "FragmentRating"
                            )
                            // The time is saved both in memory and in preferences, so the
                            // three-day wait also holds after a restart. The return below consumes
                            // the press, so the user stays on Home.
                            AdConfig.lastAskRatingTime = System.currentTimeMillis()

                            AdConfig.preferences.edit {
                                putLong("last_ask_rating_time", AdConfig.lastAskRatingTime)
                            }
                            val bundle = Bundle()
                            bundle.putString("phase", "show")
                            // Analytics failures are swallowed so they cannot interrupt the rating
                            // flow.
                            try {
                                Firebase.analytics.logEvent("popup_rating", bundle)
                            } catch (e: Throwable) {
                            }
                        }
                        return
                    }
                }

                // Hiệu ứng nhấn lùi 2 lần để thoát ứng dụng
                if (backPressedOnce.get()) {
                    // Clearing the flag first means the following back press skips this branch and
                    // exits through super.onBackPressed.
                    backPressedOnce.set(false)
                    val context: Context? = baseContext
                    if (context != null) {
                        try {
                            val text = context.resources.getText(
                                com.all.social.video.downloader.R.string.press_back_again_to_exit
                            )
                            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                        } catch (e: Throwable) {
                        }
                    }
                    return
                }
                // Reached when no rating dialog is due and the flag is clear, so back leaves Home
                // normally.
                super.onBackPressed()
            } else {
                // Xử lý lùi màn hình bình thường khi màn hình trên cùng không phải Home
                fragmentStack.removeLast()
                // After the top tag is popped, the screen for the new top tag is built as a fresh
                // fragment rather than restored; Home gets an empty validateUrl.
                if (fragmentStack.isNotEmpty()) {
                    when (fragmentStack.last()) {
                        "FragmentHome" -> showHome("", true)
                        "FragmentDownloadedHistory" -> showFragment(
                            DownloadedHistoryFragment(), "FragmentDownloadedHistory", true
                        )

                        "FragmentSettings" -> showFragment(
                            SettingsFragment(), "FragmentSettings", true
                        )

                        else -> super.onBackPressed()
                    }
                } else {
                    // Popping the last tag leaves nothing to show, so the activity handles back
                    // itself.
                    super.onBackPressed()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tải màu chủ đề từ Preferences
        val themeColor = PreferencesUtil.getPreferences(baseContext).getInt("pref_theme_color", 0)
        // Values 1 to 11 pick a numbered theme, while 0 (the default when unset) and any other
        // value fall back to AppTheme. setTheme runs before setContentView so the layout inflates
        // with the chosen theme.
        val themeStyleId = when (themeColor) {
            1 -> com.all.social.video.downloader.R.style.AppTheme1
            2 -> com.all.social.video.downloader.R.style.AppTheme2
            3 -> com.all.social.video.downloader.R.style.AppTheme3
            4 -> com.all.social.video.downloader.R.style.AppTheme4
            5 -> com.all.social.video.downloader.R.style.AppTheme5
            6 -> com.all.social.video.downloader.R.style.AppTheme6
            7 -> com.all.social.video.downloader.R.style.AppTheme7
            8 -> com.all.social.video.downloader.R.style.AppTheme8
            9 -> com.all.social.video.downloader.R.style.AppTheme9
            10 -> com.all.social.video.downloader.R.style.AppTheme10
            11 -> com.all.social.video.downloader.R.style.AppTheme11
            else -> com.all.social.video.downloader.R.style.AppTheme
        }
        setTheme(themeStyleId)

        // Tải chế độ tối/sáng hiện tại
        val preferencesUtil = PreferencesUtil.getPreferences(baseContext)
        // Without a saved choice, the current system night flag is stored, so later launches
        // follow the stored value even if the system setting changes.
        var isDarkMode = if (preferencesUtil.contains("pref_dark_mode")) {
            preferencesUtil.getBoolean("pref_dark_mode", false)
        } else {
            val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val dark = nightModeFlags == Configuration.UI_MODE_NIGHT_YES
            PreferencesUtil.getPreferences(baseContext).edit {
                putBoolean("pref_dark_mode", dark)
            }
            dark
        }

        // Applied only on a fresh start; on recreation the mode from the earlier call is kept.
        if (savedInstanceState == null) {
            if (isDarkMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        val binding: ActivityMainBinding =
            DataBindingUtil.setContentView(this, com.all.social.video.downloader.R.layout.activity_main)

        val billing = IAPManager(applicationContext)
        billingManager = billing

        // Order matters for the defaults below. A key given by more than one provider keeps the
        // last value, so module providers override billing, and billing overrides AdsManager.
        val cfgs = arrayListOf<ConfigProvider>(
            AdsManager,
            billing
        )
        cfgs.addAll(ModuleConfigs.providers)

        RemoteConfigManager.providers.clear()
        RemoteConfigManager.providers.addAll(cfgs)

        // Tải cấu hình từ xa và đặt giá trị mặc định từ tất cả các nguồn cấu hình
        val initTaskSource = TaskCompletionSource<Any?>()
        val remoteConfig = Firebase.remoteConfig
        // The minimum fetch interval is 120 seconds. CallbackAdapter receives the completion
        // source whose task is later handed to InitCompleteListener and BillingSetupListener.
        remoteConfig.fetch(120L)
            .addOnCompleteListener(CallbackAdapter(remoteConfig, initTaskSource) as OnCompleteListener<Void>)

        val defaults = HashMap<String, Any>()
        for (cfg in cfgs) {
            for ((key, value) in cfg.getDefaults()) {
                defaults[key] = value
            }
        }
        remoteConfig.setDefaultsAsync(defaults.toMap())

        RemoteConfigManager.providers.clear()
        RemoteConfigManager.providers.addAll(cfgs)
        RemoteConfigManager.update(false)

        val task: Task<Any?> = initTaskSource.task

        // The counters load before AdsManager.initialize and before the open count is raised
        // below.
        val sharedPreferences = applicationContext.getSharedPreferences("app_analytics", MODE_PRIVATE)
        AdConfig.preferences = sharedPreferences
        AdConfig.downloadCount = sharedPreferences.getLong("download_count", 0)
        AdConfig.appOpenCount =
            AdConfig.preferences.getLong("app_open_count", 0)
        AdConfig.lastAskRatingTime =
            AdConfig.preferences.getLong("last_ask_rating_time", 0)
        AdConfig.hasRated =
            AdConfig.preferences.getBoolean("has_rated", false)

        AdsManager.initialize(this)

        // Both this listener and the billing setup listener wait on the same initTaskSource task.
        task.addOnCompleteListener(InitCompleteListener(this))
        val manager = billingManager
        if (manager != null) {
            manager.billingClient.startConnection(BillingSetupListener(manager, task))
            manager.purchasedSkus.observe(this, PurchasesObserver(manager))
        }

        val downloadManager = VideoDownloaderApplication.getInstance().downloadManager

        val fragments = supportFragmentManager.fragments

        // No fragments in the manager means a fresh start rather than a recreation. Only then is
        // the open count raised and Home shown, so recreation does not inflate the count.
        if (fragments.isEmpty()) {
            downloadManager.initTask.task.addOnCompleteListener(DownloadsLoadedListener(downloadManager))
            // The count is raised before the review check at the end of onCreate, so the third
            // fresh launch already meets the 3-open threshold there.
            AdConfig.appOpenCount =
                AdConfig.appOpenCount + 1
            AdConfig.preferences.edit {
                putLong("app_open_count", AdConfig.appOpenCount)
            }
            val validateUrl = intent.getStringExtra(Intent.EXTRA_TEXT)
            showHome(validateUrl ?: "", false)
        } else {
            // On recreation the framework restores fragments itself. fragmentStack is rebuilt from
            // the top fragment and covers only Home and Settings.
            val currentFragment = fragments.last()
            fragmentStack.clear()
            fragmentStack.add("FragmentHome")
            if (currentFragment is SettingsFragment) {
                fragmentStack.add("FragmentSettings")
                backPressedOnce.set(true)
            }
        }

        // Created after the fragment setup above; until this line runs, ratingHelper is null and
        // onBackPressed skips the rating check.
        ratingHelper = RateRequest(applicationContext)

        // Cài đặt module động ffmpeg nếu chưa có
        val splitProvider = SplitProvider.instance ?: synchronized(SplitProvider) {
            SplitProvider.instance ?: SplitProvider(applicationContext).also { SplitProvider.instance = it }
        }
        val splitInstallManager = splitProvider.splitInstallManager
        val activityLifecycle = lifecycle
        splitProvider.activity = this
        splitProvider.lifecycle = activityLifecycle
        activityLifecycle.addObserver(splitProvider)
        // The install listeners run on the app executor rather than the main thread.
        if (!splitInstallManager.installedModules.contains("dynamic_ffmpeg")) {
            val request = SplitInstallRequest.newBuilder()
                .addModule("dynamic_ffmpeg")
                .build()
            val executor = VideoDownloaderApplication.getInstance().appExecutors.executor
            val installTask = splitInstallManager.startInstall(request)
            installTask.addOnCompleteListener(executor, SplitInstallCompleteListener(splitProvider, request))
            installTask.addOnFailureListener(executor, SplitInstallFailureListener(splitProvider))
        }

        // Yêu cầu thông tin in-app review khi ứng dụng đã được mở ít nhất 3 lần
        val helper = ratingHelper
        // The request is made only when no reviewInfo is held yet. ReviewFlowListener receives the
        // helper, and onBackPressed needs reviewInfo before it offers the dialog.
        if (helper != null && helper.reviewInfo == null && AdConfig.appOpenCount >= 3) {
            val reviewManager = helper.reviewManager
            if (reviewManager != null) {
                reviewManager.requestReviewFlow().addOnCompleteListener(ReviewFlowListener(helper))
            }
        }
    }

    override fun onDestroy() {
        val manager = billingManager
        // endConnection is skipped once the client already reports CLOSED.
        if (manager != null && manager.billingClient.connectionState != BillingClient.ConnectionState.CLOSED) {
            manager.billingClient.endConnection()
        }

        val downloadManager = VideoDownloaderApplication.getInstance().downloadManager
        // isProcessing spares the in-memory downloads list for one destroy. It is reset
        // afterwards, so the next destroy clears it unless set again.
        if (!downloadManager.isProcessing.get()) {
            downloadManager.mediaListLiveData.value = ArrayList()
            downloadManager.taskMap.clear()
        }
        downloadManager.isProcessing.set(false)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                val keys = bundle.keySet()
                for (key in keys) {
                    "onNewIntent $key"
                }
            }
        }

        // Only non-empty shared text replaces the screen; an intent without EXTRA_TEXT leaves the
        // current fragment in place.
        val url = intent?.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        if (url.isNotEmpty()) {
            showHome(url, false)
        }
    }

    /**
     * Assigned in onCreate and null before then; the rating and review checks both test it for
     * null.
     */
    private var ratingHelper: RateRequest? = null

    companion object {
        const val DEFAULT_FLAG: Int = 0
    }
}
