package com.dordatec.charge.ui.activity

import android.view.View
import com.hjq.http.listener.HttpCallback
import com.dordatec.charge.http.api.StationCommentsApi

/**
 *    desc   : 站点评论请求回调
 */
class StationCommentsCallback constructor(val activity: MoreCommentActivity) :
    HttpCallback<StationCommentsApi.StationComment>(
        activity
    ) {

    override fun onSucceed(result: StationCommentsApi.StationComment?) {
        val commentsList = result?.commentsList
        activity.refreshLayout?.finishRefresh()
        activity.refreshLayout?.finishLoadMore()
        // An empty page only hides the list when it is the first page; later empty pages keep what
        // is shown and end load-more.
        if (commentsList.isNullOrEmpty()) {
            if (activity.page <= 1) {
                activity.rvComments?.visibility = View.GONE
            } else {
                activity.refreshLayout?.finishLoadMoreWithNoMoreData()
            }
            return
        }
        activity.rvComments?.visibility = View.VISIBLE
        // Fewer than rows items means this was the last page, so load-more is switched off.
        if (commentsList.size < activity.rows) {
            activity.refreshLayout?.finishLoadMoreWithNoMoreData()
        }
        if (activity.page > 1) {
            activity.adapter?.addData(commentsList)
        } else {
            activity.adapter?.setData(commentsList)
        }
    }

    // A failed page ends the indicators and is asked for again on the next load-more.
    override fun onFail(e: Exception?) {
        super.onFail(e)
        activity.refreshLayout?.finishRefresh()
        activity.refreshLayout?.finishLoadMore()
        if (activity.page > 1) activity.page--
    }
}
