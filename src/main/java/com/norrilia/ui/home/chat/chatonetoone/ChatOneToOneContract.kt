/*
 * Pairs a presenter that loads one conversation's history from a string parameter map with a view
 * that receives the loaded messages.
 */
package com.norrilia.ui.home.chat.chatonetoone

import com.norrilia.base.BaseView
import com.norrilia.model.chatconversation.ChatConversationDatum

import java.util.HashMap

interface ChatOneToOneContract {
    interface  Presenter{
        fun apiChatList(map: HashMap<String, String>)
    }

    interface View : BaseView{
        fun apiSuccess(data: List<ChatConversationDatum>?)
    }
}
