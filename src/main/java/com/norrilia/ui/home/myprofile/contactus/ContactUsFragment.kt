/*
 * Shows a contact screen filled from the fragment's arguments, with a toolbar back button and a
 * tap on the phone number opening the dialer with it. Data is set before listeners, so the call
 * tap reads the already joined number.
 */
package com.norrilia.ui.home.myprofile.contactus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R
import kotlinx.android.synthetic.main.fragment_contact_us.*

class ContactUsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setData()
        setToolBar()
        clickEvents()
    }

    private fun clickEvents() {
        tvCall.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${tvCall.text}")
            context?.startActivity(intent)
        }
    }

    private fun setToolBar() {
        toolbar.setNavigationIcon(R.drawable.ic_back_dark)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    private fun setData() {
        tvEmail.text = arguments?.getString("email", "")
        // Code and phone are joined with no separator, so "44" and "123" give "44123"; if
        // arguments is null, each part prints as "null".
        tvCall.text = "${arguments?.getString("code", "")}${arguments?.getString("phone", "")}"
    }

}
