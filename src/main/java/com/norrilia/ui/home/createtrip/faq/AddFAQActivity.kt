package com.norrilia.ui.home.createtrip.faq

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity

import com.google.gson.Gson
import com.norrilia.R
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.tripdetail.Faq
import com.norrilia.network.RetrofitClient
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.AppConstants
import com.norrilia.utils.PrefsManager
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.activity_add_faq.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adds a question and answer to the trip given by the "id" extra, or edits one when "isEdit" is
 * present (then "idData" is the FAQ's id and "question" and "answer" its current text). The saved
 * FAQ is sent in the "refreshFAQ" broadcast under "faqData" and the screen closes.
 */
class AddFAQActivity : AppCompatActivity() {

    private var loadingBox: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_faq)
        loadingBox = LoadingDialog(this)
        // Only an edit prefills the fields; a new FAQ starts empty.
        if (intent.hasExtra("isEdit")) {
            etQuestion.setText(intent.getStringExtra("question"))
            etAnswer.setText(intent.getStringExtra("answer"))
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }
        tvSave.setOnClickListener {
            // Validation comes before the network check, so empty fields are reported even when
            // offline.
            if (validateOk()) {
                if (isNetworkActive()) apiAddFaq() else tvSave.showSnack(R.string.network_error)
            }
        }
    }

    private fun validateOk(): Boolean {
        when {
            // trim() makes whitespace-only input count as empty. The question is checked first, so
            // only one error shows at a time.
            etQuestion.text.toString().trim().isEmpty() -> {
                tvSave.showSnack(R.string.error_empty_question)
                etQuestion.requestFocus()
                return false
            }
            etAnswer.text.toString().trim().isEmpty() -> {
                tvSave.showSnack(R.string.error_empty_answer)
                etAnswer.requestFocus()
                return false
            }
        }
        return true
    }

    private fun apiAddFaq() {
        val map = HashMap<String, String>()
        map["tripId"] = intent.getStringExtra("id") ?: ""
        // The same trimmed text is sent here and reused in the broadcast.
        map["question"] = etQuestion.text.toString().trim()
        map["answer"] = etAnswer.text.toString().trim()
        // Only an edit names the FAQ; without an id the backend adds a new one.
        val faqId: String? = intent.getStringExtra("idData")
        if (faqId != null) {
            map["faqId"] = faqId
        }

        // The dialog can't be cancelled, so a second save can't start while this one runs.
        loadingBox?.setLoading(true)
        RetrofitClient.getApi().apiAddFaq(PrefsManager.get().getString(AppConstants.APP_TOKEN, ""), map)
                .enqueue(object : Callback<DeleteData> {
                    override fun onResponse(call: Call<DeleteData>?, response: Response<DeleteData>) {
                        loadingBox?.setLoading(false)
                        if (response.isSuccessful) {
                            // The list screen matches the FAQ by _id: the backend's id for a new
                            // one, the edited FAQ's own id otherwise.
                            val faq = Faq(map["question"], map["answer"], response.body()?.data?._id ?: faqId)
                            LocalBroadcastManager.getInstance(this@AddFAQActivity)
                                    .sendBroadcast(Intent("refreshFAQ").putExtra("faqData", Gson().toJson(faq)))
                            // Only a success closes the screen. On an error the typed text stays
                            // for another try.
                            finish()
                        } else {
                            displayApiError(response.errorBody(), tvSave)
                        }
                    }

                    override fun onFailure(call: Call<DeleteData>?, t: Throwable?) {
                        loadingBox?.setLoading(false)
                        tvSave.showSomeWWerror()
                    }
                })
    }
}
