/*
 * Binds station comments into item_more_comment rows: each bind writes a masked userName, the
 * content, commentTime as a year-month-day date and the star rating into views looked up once per
 * holder. One formatter serves all holders, and only the last row hides its divider.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationCommentsApi
import per.wsj.library.AndRatingBar
import java.text.SimpleDateFormat
import java.util.Locale

/**
 *    desc   : 更多评论详情页
 */
class CommentAdapter(context: Context) : AppAdapter<StationCommentsApi.StationComment.Comment>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * Built on first use and then reused; the pattern drops the time of day.
     */
    private val format: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_more_comment) {
        private val tvPhone: TextView? by lazy { findViewById(R.id.tv_phone) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_time) }
        private val tvContent: TextView? by lazy { findViewById(R.id.tv_content) }
        private val divider: View? by lazy { findViewById(R.id.divider_comment) }
        private val ratingBar: AndRatingBar? by lazy { findViewById(R.id.rb_comment) }
        override fun onBindView(position: Int) {
            val item = getItem(position)
            // Masks characters 3 to 6 of userName, so "13812345678" becomes "138****5678"; of a name
            // shorter than 7 characters, all from the fourth on is masked.
            tvPhone?.text = item?.userName?.run { replaceRange(3.coerceAtMost(length), 7.coerceAtMost(length), "****") }
            tvContent?.text = item?.content
            // DateFormat.format accepts a Number and reads it as milliseconds since the epoch.
            tvTime?.text = format.format(item?.commentTime?.toLong())
            ratingBar?.rating = item?.star?.toFloat()!!
            // With count 5, only position 4 is the last row, so no divider is drawn below it.
            if (position == count - 1) {
                divider?.visibility = View.GONE
            } else {
                divider?.visibility = View.VISIBLE
            }
        }
    }
}
