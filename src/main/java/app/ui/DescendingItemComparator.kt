package app.ui

import app.model.MediaInfo

class DescendingItemComparator<T> : Comparator<T> {
    /**
     * o2 is compared before o1, so the newest timestamp sorts first; elements must be MediaInfo.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as MediaInfo).timestamp, (o1 as MediaInfo).timestamp)
}
