package com.dordatec.charge.manager

import android.app.Activity

/**
 *    desc   : Activity 管理类: the screens that are alive, so a logout or an exit can close them.
 */
class ActivityManager private constructor() {

    companion object {

        private val instance = ActivityManager()

        @JvmStatic
        fun getInstance(): ActivityManager = instance
    }

    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /**
     * Finishes every live activity except those of the classes named; with none named, all of them.
     */
    fun finishAllActivities(vararg keep: Class<out Activity>) {
        // Iterates over a copy because finishing can call removeActivity from onDestroy while the
        // loop runs.
        for (activity in ArrayList(activities)) {
            // Only the exact class is kept; subclasses of a named class are still finished.
            if (activity.javaClass !in keep) {
                activities.remove(activity)
                activity.finish()
            }
        }
    }
}
