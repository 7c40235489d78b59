/*
 * Gives each tab of the tutorial pager its text and icon; every position other than 0 gets the
 * Twitter label, matching the two pages of TutorialPagerAdapter.
 */
package app.tutorial

import app.ui.TutorialFragment
import com.all.social.video.downloader.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Labels the tutorial tabs: page 0 is the Facebook guide, page 1 the Twitter guide.
 */
class TutorialTabConfigStrategy(private val fragment: TutorialFragment) :
    TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        // This position order must match TutorialPagerAdapter.createFragment, or the tabs label
        // the wrong pages.
        if (position == 0) {
            tab.text = fragment.getString(R.string.tutorial_tab_facebook)
            tab.setIcon(R.drawable.ic_facebook)
        } else {
            tab.text = fragment.getString(R.string.tutorial_tab_twitter)
            tab.setIcon(R.drawable.ic_twitter)
        }
    }
}
