/*
 * Supplies the tutorial's two pages to a ViewPager2; FragmentStateAdapter calls createFragment for
 * each position it needs.
 */
package app.videolist

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.ui.FacebookGuideFragment
import app.ui.TwitterGuideFragment

/**
 * Two tutorial pages: the Facebook guide, then the Twitter guide.
 */
class TutorialPagerAdapter constructor(fragment: Fragment) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        // Any position other than 0 gives the Twitter page.
        return if (position == 0) FacebookGuideFragment() else TwitterGuideFragment()
    }

}
