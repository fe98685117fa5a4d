/*
 * Lets the user invite someone to a trip by phone number, either typed in or picked from contacts.
 * Tapping the contact icon checks the contacts permission and asks for it with request code 40 if
 * it is missing. Once the permission is there, it opens the system contact picker, and
 * onActivityResult puts the chosen number into etNumber. Tapping done validates the number, builds
 * a short dynamic link for the trip, and passes the trip id, number, link and country code to the
 * presenter. The presenter is attached in onViewCreated before any click listener is set, and it
 * reports back through showLoader, apiSuccess, apiError or apiFaliure.
 */
package com.norrilia.ui.tripdetail.invitePeople

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.norrilia.R
import com.norrilia.model.followunfollow.FollowData
import com.norrilia.ui.customviews.LoadingDialog
import com.norrilia.utils.displayApiError
import com.norrilia.utils.isNetworkActive
import com.norrilia.utils.showMessageOKCancel
import com.norrilia.utils.showSnack
import com.norrilia.utils.showSomeWWerror

import kotlinx.android.synthetic.main.fragment_invite_people.*

import okhttp3.ResponseBody

class InvitePeopleFragment : Fragment(), View.OnClickListener, InvitePeopleContract.View {
    /**
     * Request code for the contact picker; onActivityResult matches on it to read the chosen
     * contact.
     */
    private var pickContactRequestCode = 10;
    private var presenter = InvitePeoplePresenter()
    @Suppress("DEPRECATION")
    private var loadingBox: LoadingDialog? = null

    /**
     * Holds the short link from the last successful build and is sent as tripUrl in the invite
     * request.
     */
    private var link = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invite_people, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init must run first so the presenter has a view and the loader exists before any click
        // can reach them.
        init(view)
        setToolbar()
        setClickEvents()
    }

    private fun init(view: View) {
        presenter.attachView(this)
        loadingBox = LoadingDialog(view.context)
    }

    private fun setClickEvents() {
        ivPickContact.setOnClickListener(this)
        tvDone.setOnClickListener(this)
    }

    private fun setToolbar() {
        toolbar.setNavigationOnClickListener { activity!!.onBackPressed() }
    }

    @Suppress("Deprecation")
    override fun showLoader(isLoading: Boolean) {
        loadingBox?.setLoading(isLoading)
    }

    override fun apiFaliure() {
        view?.showSomeWWerror()
    }

    override fun apiError(errorBody: ResponseBody?) {
        activity?.displayApiError(errorBody, view)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivPickContact -> {
                checkPermissionStatus()

            }
            R.id.tvDone -> {
                // The link is built only after validation passes, so an invalid number never
                // starts a link request.
                if (validateOk())
                    generateDeepLink()
            }

        }
    }

    /////////////////////////////////// hit Api ////////////////////////////
    private fun generateDeepLink() {
        // The trip id comes from the fragment arguments and falls back to an empty string if the
        // key is absent; arguments itself must be set or the non-null assertion throws.
        val longLink =
            "https://links.example/?link=https://www.tripapp.example?tripId=" + arguments!!.getString(
                "tripId",
                ""
            ) + "&apn=com.norrilia&isi=APP_STORE_ID&ibi=com.Norrilia&dfl=com.norrilia.app://"
        // Shown here and hidden in the completion listener whether the task succeeds or fails.
        loadingBox?.setLoading(true)
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(
                Uri.parse(longLink)
            )
            .buildShortDynamicLink()
            .addOnCompleteListener(OnCompleteListener<ShortDynamicLink> { task ->
                loadingBox?.setLoading(false)
                // Nothing is sent once the user has left this screen.
                view ?: return@OnCompleteListener
                if (task.isSuccessful) {
                    link = "" + task.result!!.shortLink

                    // The network is checked only after the link is built, so with no connection a
                    // link is still created but no invite is sent.
                    if (tvDone.context.isNetworkActive()) {
                        val map = HashMap<String, String>()
                        map["tripId"] = arguments?.getString("tripId", "")!!
                        map["mobileNo"] = etNumber.text.toString().trim()
                        map["tripUrl"] = link
                        map["invitedMode"] = "2"
                        // Sent apart from the number and including its plus sign, for example +44.
                        map["countryCode"] = ccp.selectedCountryCodeWithPlus


                        // The presenter shows its own loader and answers through apiSuccess,
                        // apiError or apiFaliure.
                        presenter.apiInvitel(map)

                    } else {
                        view?.showSnack(R.string.network_error)

                    }

                } else {
                    // Link building failed, so no invite request is made.
                    view?.showSnack(R.string.sww_error)
                }
            })
    }

    private fun validateOk(): Boolean {

        // Checks run in order and stop at the first failure; each failure sets an error on
        // etNumber and focuses it. For example, 12345 passes the pattern and has no leading zero,
        // but it has 5 characters and fails the length check, while 123456 is accepted.
        return when {
            etNumber.text.toString().trim().isEmpty() -> {
                etNumber.error = activity!!.getString(R.string.phone_cannot_empty); etNumber.requestFocus(); return false
            }
            // Allows only digits, with at least one nonzero digit, so 000 and 12a4 are rejected
            // here.
            !etNumber.text.toString().trim().matches("[0]*[1-9][0-9]*".toRegex()) -> {
                etNumber.requestFocus(); etNumber.error= getString(R.string.eror_valid_number); return false
            }
            // Leading zeros pass the pattern but are rejected here; for example, 0123456 fails at
            // this step.
            etNumber.text.toString().startsWith("0") -> {
                etNumber.requestFocus(); etNumber.error= getString(R.string.eror_valid_number); return false
            }
            etNumber.text.toString().trim().length < 6 -> {
                etNumber.requestFocus(); etNumber.error = getString(R.string.length_msg);
                return false
            }

            else -> return true
        }
    }

    //////////////////////////////////////check permission status ////////////////////////////////////////////
    private fun checkPermissionStatus() {
        // Without READ_CONTACTS the picker is not opened here; onRequestPermissionsResult opens it
        // once the permission is granted.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_CONTACTS
                )
            )
                requestPermissions(
                    arrayOf(Manifest.permission.READ_CONTACTS), 40
                )
            else
                requestPermissions(
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    40
                )

        } else {
            pickContact()

        }
    }

    ///////////////////////////////// pick contact ////////////////////////////////////////////

    private fun pickContact() {
        // Picks a contact row, not a phone row, so onActivityResult has to look up the numbers by
        // contact id.
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        startActivityForResult(intent, pickContactRequestCode)
    }


    ////////////////////////// Requesting Contact Permission////////////////////////////////////////

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        when (requestCode) {

            // Same request code as used in checkPermissionStatus.
            40 -> {
                // A grant opens the picker, while a denial shows an explanation dialog instead.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact()
                } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    view?.context?.let {
                        it.showMessageOKCancel(activity!!.getString(R.string.contact_permission))
                    }

                } else {
                    // An empty result array also reaches this branch and opens the picker.
                    pickContact()
                }
            }


        }
    }


    /**
     * Called by the presenter on a successful response. It shows a confirmation and leaves the
     * screen without using the returned data.
     */
    override fun apiSuccess(data: FollowData?) {

        Toast.makeText(
            context,
            context?.getString(R.string.msg_user_invited),
            Toast.LENGTH_SHORT
        ).show()
        activity?.onBackPressed()
    }


    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        // A cancelled picker returns a different result code and is ignored.
        if (resultCode == Activity.RESULT_OK) {


            if (reqCode == 40) {
                pickContact()
            } else if (reqCode == pickContactRequestCode) {


                // Assumes that a successful pick always carries the contact URI.
                val uri = data!!.data

                val cursor = context?.contentResolver?.query(uri, null, null, null, null)

                var contactNumber: String? = null

                // Walks the picked contact's rows; for each row that has a phone number, it
                // queries that contact's phone rows by id.
                while (cursor!!.moveToNext()) {
                    val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    val hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))

                    val num = Integer.valueOf(hasNumber)
                    // HAS_PHONE_NUMBER holds 1 when the contact has at least one number.
                    if (num == 1) {
                        val numbers = activity?.contentResolver?.query(
                            CommonDataKinds.Phone.CONTENT_URI, null,
                            CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(contactId), null
                        )
                        while (numbers!!.moveToNext()) {
                            val numberIndex = numbers.getColumnIndex(CommonDataKinds.Phone.DATA1)
                            // Each row overwrites the one before, so a contact with several
                            // numbers ends up with the last row returned.
                            contactNumber = numbers.getString(numberIndex)
                        }
                        numbers.close()
                    }
                }
                cursor.close()

                // Stays null when the contact has no phone number, and then the user gets a
                // message instead. Otherwise dashes and spaces are removed, so +1 555-0100 becomes
                // +15550100.
                if (contactNumber == null) {
                    view?.showSnack(getString(R.string.error_phone_number))


                } else
                    etNumber.setText(contactNumber.replace("-", "").replace(" ", ""))
                return
            }

        }
    }
}
