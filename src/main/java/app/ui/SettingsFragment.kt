/*
 * Builds the settings screen as one RecyclerView list in a fixed order. Each toggle row reads its
 * current value from the shared preferences, and its listener handles later changes. Clickable
 * rows hand their actions to separate listener objects. Billing state decides whether an upgrade
 * group appears and adds an observer for purchases. Picking a colour saves the theme index,
 * applies the style and status-bar colour to MainActivity, and shows a fresh instance of this
 * screen.
 */
package app.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import app.core.AppContext
import app.prefs.PreferencesUtil
import app.util.ColorUtils
import app.util2.ResourceUtils
import app.videolist.ColorSelectListener
import app.videolist.SettingsAdapter
import com.all.social.video.downloader.R
import com.all.social.video.downloader.databinding.FragmentSettingsBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.video.downloader.activity.MainActivity

class SettingsFragment : Fragment(), View.OnClickListener {

    lateinit var binding: FragmentSettingsBinding
    lateinit var adapter: SettingsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A screen-view analytics event is logged each time the view is created, not just once per
        // fragment instance.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SettingsScreenView")
        val firebaseAnalytics =
            FirebaseAnalytics.getInstance(AppContext.instance)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        binding = FragmentSettingsBinding.inflate(
            inflater,
            container,
            false
        )
        // The adapter is built from scratch on every onCreateView, so the rows below are added
        // again in this same order each time.
        adapter = SettingsAdapter(layoutInflater)
        binding.recyclerView.adapter = adapter
        val ctx = requireContext()
        // The contains check together with the false default means the row starts off when the key
        // was never written and when it is stored as false.
        val darkMode = PreferencesUtil.getPreferences(ctx)
            .contains("pref_dark_mode") && PreferencesUtil.getPreferences(ctx)
            .getBoolean("pref_dark_mode", false)
        adapter.addItem(
            R.drawable.ic_mode_night,
            ctx.getString(R.string.settings_dark_mode_title), null,
            darkMode, DarkModeSwitchListener(ctx, this)
        )
        adapter.addHeader(ctx.getString(R.string.settings_group_download), null)
        val autoAddToGallery = PreferencesUtil.getPreferences(ctx)
            .getBoolean("pref_auto_add_to_gallery", false)
        // The gallery row is added only below Android 10 (Q). On newer versions it is hidden, but
        // any stored value stays in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            adapter.addItem(
                R.drawable.ic_library_add,
                ctx.getString(R.string.settings_auto_add_to_gallery), null,
                autoAddToGallery, AutoAddToGalleryToggleListener(ctx)
            )
        }
        // Unlike most toggles here, wifi-only defaults to true when it was never set.
        val downloadWithWifiOnly = PreferencesUtil.getPreferences(ctx)
            .getBoolean("pref_download_with_wifi_only", true)
        adapter.addItem(
            R.drawable.ic_wifi,
            ctx.getString(R.string.settings_download_with_wifi_only), null,
            downloadWithWifiOnly, WifiOnlyToggleListener(ctx)
        )

        // Check purchased skus
        val billingManager = (requireActivity() as MainActivity).billingManager
        // With no billing manager, neither the upgrade group nor the purchase observer is added.
        if (billingManager != null) {
            // The remove-ads row appears only while premium access is missing at the moment the
            // view is built.
            if (!billingManager.hasPremiumAccess()) {
                adapter.addHeader(ctx.getString(R.string.settings_group_upgrade), null)
                adapter.addClickableItem(
                    R.drawable.icon_block,
                    ctx.getString(R.string.settings_remove_ads), null,
                    MainActionListener(this)
                )
            }
            // The observer is tied to viewLifecycleOwner, so it stops when this view is destroyed
            // and is registered again with the next view.
            billingManager.purchasedSkus.observe(
                viewLifecycleOwner,
                PurchaseObserver(billingManager, this, ctx)
            )
        }

        // Notifications

        val downloadStarted = PreferencesUtil.getPreferences(ctx)
            .getBoolean("pref_noti5_download", true)
        // This is the only toggle given the adapter. Its stored value also feeds the trailing flag
        // of the next two rows.
        adapter.addItem(
            R.drawable.ic_notifications,
            ctx.getString(R.string.settings_group_notifications), null,
            downloadStarted, Noti5DownloadToggleListener(ctx, adapter)
        )
        val downloadCompleted = PreferencesUtil.getPreferences(ctx)
            .getBoolean("pref_noti5_download_completed", true)
        // The trailing argument is !downloadStarted. For example, a stored false for
        // pref_noti5_download builds this row and the failed row with true.
        adapter.addItem(
            null,
            ctx.getString(R.string.settings_noti5_download_completed), null,
            downloadCompleted, Noti5CompletedToggleListener(ctx), !downloadStarted
        )
        val downloadFailed = PreferencesUtil.getPreferences(ctx)
            .getBoolean("pref_noti5_download_failed", true)
        adapter.addItem(
            null,
            ctx.getString(R.string.settings_noti5_download_failed), null,
            downloadFailed, Noti5FailedToggleListener(ctx), !downloadStarted
        )
        adapter.addHeader(ctx.getString(R.string.settings_group_other), null)
        adapter.addClickableItem(
            R.drawable.icon_stars,
            ctx.getString(R.string.settings_rate_us), null,
            RateUsClickListener(ctx)
        )
        adapter.addClickableItem(
            R.drawable.ic_public,
            ctx.getString(R.string.settings_more_apps), null,
            PublisherLinkClickListener(ctx)
        )
        adapter.addClickableItem(
            R.drawable.ic_feedback,
            ctx.getString(R.string.settings_feedback), null,
            FeedbackEmailListener(this)
        )
        adapter.addClickableItem(
            R.drawable.ic_share,
            ctx.getString(R.string.settings_share_app), null,
            ShareAppListener(this, ctx)
        )
        adapter.addClickableItem(
            R.drawable.ic_help_filled,
            ctx.getString(R.string.settings_how_to_use), null,
            HowToUseClickListener(this)
        )
        // The clicked position is used three times: it is saved, mapped to a style, and used to
        // index the primary-colour array.
        adapter.listener = object : ColorSelectListener {
            override fun onColorSelected(position: Int) {
                // The position is saved before the theme is applied, so the new screen and later
                // launches read the same value.
                PreferencesUtil.getPreferences(requireContext())
                    .edit().putInt("pref_theme_color", position).apply()
                val activity = requireActivity() as MainActivity
                // For example, position 3 maps to AppTheme3. Position 0, and any value outside 1
                // to 11, falls back to AppTheme.
                val theme = when (position) {
                    1 -> R.style.AppTheme1
                    2 -> R.style.AppTheme2
                    3 -> R.style.AppTheme3
                    4 -> R.style.AppTheme4
                    5 -> R.style.AppTheme5
                    6 -> R.style.AppTheme6
                    7 -> R.style.AppTheme7
                    8 -> R.style.AppTheme8
                    9 -> R.style.AppTheme9
                    10 -> R.style.AppTheme10
                    11 -> R.style.AppTheme11
                    else -> R.style.AppTheme
                }
                activity.setTheme(theme)
                // themePrimaryColors is indexed with the raw position, so it must hold an entry
                // for every position the adapter can report.
                val color = ColorUtils.getColor(
                    requireContext(),
                    ResourceUtils.themePrimaryColors[position]
                )
                // Recreate this screen so the new theme takes effect
                activity.showFragment(SettingsFragment(), "FragmentSettings", false)
                // Window.statusBarColor only takes effect when the window draws system bar
                // backgrounds and the translucent-status flag is cleared, so both flag calls come
                // first.
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                activity.window.statusBarColor = color
            }
        }
        binding.backButton.setOnClickListener(this)
        return binding.root
    }

    override fun onClick(v: View) {
        val activity = this.activity
        // Clicks that arrive after the fragment has lost its activity or view, or has been
        // detached, are ignored before binding is used.
        if (activity == null || view == null || isDetached) {
            return
        }
        if (binding.backButton == v) {
            (requireActivity() as MainActivity).onBackPressed()
        }
    }

    companion object {
        const val ZERO = 0
    }
}
