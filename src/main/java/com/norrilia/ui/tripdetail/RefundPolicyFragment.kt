package com.norrilia.ui.tripdetail

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norrilia.R

/**
 * The trip detail's Refund tab. It takes no arguments and no trip data: the policy text is the
 * same for every trip and sits in its layout.
 */
class RefundPolicyFragment : Fragment() {

    /**
     * The fragment only inflates its layout; there is nothing to bind or load.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_refund_policy, container, false)
    }
}
