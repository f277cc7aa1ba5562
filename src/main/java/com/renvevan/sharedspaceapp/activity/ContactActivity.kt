/*
 * Shows the contact screen from its bound layout; its cancel button only closes the activity, and
 * nothing else in it is wired to code.
 */
package com.renvevan.sharedspaceapp.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.renvevan.sharedspaceapp.R
import com.renvevan.sharedspaceapp.databinding.ActivityContactBinding

class ContactActivity : AppCompatActivity() {

    private lateinit var binding: ActivityContactBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this@ContactActivity, R.layout.activity_contact)

        // finish() returns to whichever screen started this one.
        binding.btnCancel.setOnClickListener { finish() }
    }

}
