/*
 * Shows a fixed list of report reasons and lets the user submit one. initList fills the ReportItem
 * list and attaches a ReportItemAdapter, which tracks the selection; the submit listener asks that
 * adapter for the chosen item, then either prompts with a toast or confirms with a toast and
 * closes. Nothing is sent anywhere; submitting only ends the screen.
 */
package com.renvevan.sharedspaceapp.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.renvevan.sharedspaceapp.R
import com.renvevan.sharedspaceapp.bean.ReportItem
import com.renvevan.sharedspaceapp.databinding.ActivityReportBinding
import com.renvevan.sharedspaceapp.utils.ToastUtil
import java.util.ArrayList

class ReportActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReportBinding

    /**
     * Passed to the adapter by reference, so the selection flags the adapter sets live in this
     * list.
     */
    private val txtList = ArrayList<ReportItem>()

    private var reportItemAdapter: ReportItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this@ReportActivity, R.layout.activity_report)
        initList()
        initListener()
    }

    private fun initListener() {
        binding.reportSubmit.setOnClickListener {
            // A null result, from no selection or no adapter, keeps the screen open.
            reportItemAdapter?.getSelectedItem().apply {
                if (this == null)
                    ToastUtil.showShortToast("请选择举报理由")
                else {
                    ToastUtil.showShortToast("已反馈")
                    finish()
                }
            }
        }

        binding.reportBack.setOnClickListener { finish() }
    }

    private fun initList() {
        txtList.clear()
        txtList.add(ReportItem("发布色情/违法信息", false))
        txtList.add(ReportItem("存在欺诈行为", false))
        txtList.add(ReportItem("营销广告", false))
        txtList.add(ReportItem("存在其他违规行为", false))

        reportItemAdapter = ReportItemAdapter(txtList)
        binding.reportRv.adapter = reportItemAdapter
    }
}
