/*
 * Lists messages in a RecyclerView using a MessageAdapter created in initView. initData then fills
 * the adapter with ten generated text entries.
 */
package com.dordatec.charge.ui.activity

import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.ui.adapter.MessageAdapter

class MessageActivity : AppActivity() {

    private var adapter: MessageAdapter? = null

    private val rvMessage by lazy { findViewById<RecyclerView>(R.id.rv_message) }

    override fun getLayoutId(): Int = R.layout.activity_message

    override fun initView() {
        ImmersionBar.with(this).statusBarColor(R.color.c_eff0f3).fitsSystemWindows(true).init()

        adapter = MessageAdapter(this)
        rvMessage?.adapter = adapter
    }

    override fun initData() {
        adapter?.setData(analogData())
    }

    /**
     * The ten entries continue numbering from the adapter's current count, so a count of 0 gives
     * entries 0 to 9 and a count of 10 gives 10 to 19. A null adapter gives an empty list.
     */
    private fun analogData(): List<String> {
        val newData = ArrayList<String>()
        adapter?.let {
            for (i in it.count until it.count + 10) {
                newData.add("我是第${i}条目")
            }
        }
        return newData
    }
}
