/*
 * Shows station user reviews as a list: each row shows a masked user name, the review text, the
 * comment date and a star rating. A single lazily created date formatter serves every row this
 * adapter binds.
 */
package com.dordatec.charge.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordatec.charge.R
import com.dordatec.charge.app.AppAdapter
import com.dordatec.charge.http.api.StationCommentsApi
import java.text.SimpleDateFormat
import java.util.Locale
import per.wsj.library.AndRatingBar

class StationCommentAdapter(context: Context) : AppAdapter<StationCommentsApi.StationComment.Comment>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * Created on first bind and reused for every row, so dates render as year-month-day without a
     * new formatter per item.
     */
    private val format by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_station_comment) {

        private val tvPhone by lazy { findViewById<TextView>(R.id.tv_phone) }
        private val tvTime by lazy { findViewById<TextView>(R.id.tv_time) }
        private val tvContent by lazy { findViewById<TextView>(R.id.tv_content) }
        private val divider by lazy { findViewById<View>(R.id.divider_comment) }
        private val ratingBar by lazy { findViewById<AndRatingBar>(R.id.rb_comment) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            // Mask the middle characters of the user name, all from the fourth on in a short one
            val phone = item?.userName?.run { replaceRange(3.coerceAtMost(length), 7.coerceAtMost(length), "****") }
            tvPhone?.text = phone
            tvContent?.text = item?.content
            // The comment time is turned into a Long and read as milliseconds since the epoch.
            tvTime?.text = format.format(item?.commentTime?.toLong())
            ratingBar?.rating = item?.star?.toFloat()!!
            // The last row hides its divider and frees its space, so the list ends without a
            // trailing line.
            if (position == count - 1) {
                divider?.visibility = View.GONE
            } else {
                divider?.visibility = View.VISIBLE
            }
        }
    }

}
