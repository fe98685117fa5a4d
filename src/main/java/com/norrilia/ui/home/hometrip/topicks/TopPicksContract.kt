/*
 * Pairs a view that receives top-picks results with a presenter that requests them using string
 * query parameters.
 */
package com.norrilia.ui.home.hometrip.topicks

import com.norrilia.base.BaseView
import com.norrilia.model.toppicks.TopPicksData

import java.util.HashMap

interface TopPicksContract
{
    interface View: BaseView
    {
        fun apiSuccess(data: List<TopPicksData>?)
    }
    interface Presenter
    {
        fun apiGetTopPicks(map: HashMap<String, String>)
    }
}
