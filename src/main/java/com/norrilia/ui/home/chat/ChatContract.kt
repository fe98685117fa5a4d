/*
 * Declares the chat-list view callbacks and the single presenter call that feeds them.
 */
package com.norrilia.ui.home.chat

import com.norrilia.base.BaseView
import com.norrilia.model.chatsummary.ChatDatum

interface ChatContract {

    interface View : BaseView {
        fun apiSuccess(data: List<ChatDatum>?)

    }

    interface Presenter {
        fun apiChatList()
    }

}
