/*
 * Shows a tutorial as pages in a ViewPager, with a tab strip kept in sync with it. The pager
 * adapter and the tab setup strategy both receive this fragment. The back button returns through
 * MainActivity's back handling.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.AppContext
import app.tutorial.TutorialTabConfigStrategy
import app.videolist.TutorialPagerAdapter
import com.all.social.video.downloader.R
import com.all.social.video.downloader.databinding.FragmentTutorialBinding
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.video.downloader.activity.MainActivity

class TutorialFragment : Fragment(), View.OnClickListener {

    lateinit var binding: FragmentTutorialBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "TutorialScreenView")
        val firebaseAnalytics =
            FirebaseAnalytics.getInstance(AppContext.instance)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        binding = FragmentTutorialBinding.inflate(
            inflater,
            container,
            false
        )
        val adapter = TutorialPagerAdapter(this)
        binding.viewPager.adapter = adapter
        // The mediator keeps the tab strip and the pager in step. TutorialTabConfigStrategy sets
        // up each tab by its position.
        val tabLayoutMediator = TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager,
            TutorialTabConfigStrategy(this)
        )
        // attach comes after the pager has its adapter, since the mediator builds the tabs from
        // that adapter's pages.
        tabLayoutMediator.attach()
        binding.backButton.setOnClickListener(this)
        return binding.root
    }

    override fun onClick(v: View) {
        val activity = this.activity
        // This returns early when the activity or view is already gone, so a late click does not
        // touch the binding or cast a missing activity.
        if (activity == null || view == null || isDetached) {
            return
        }
        if (binding.backButton == v) {
            (requireActivity() as MainActivity).onBackPressed()
        }
    }

    companion object {
        const val NONE = 0
    }
}
