/*
 * Shared Android helpers for UI feedback, connectivity checks, date handling and session checks:
 * hiding the soft keyboard, styled snackbars, toasts and dialogs, date parsing and formatting, and
 * relative time labels. Most are Kotlin extension functions, and the block near the end exposes
 * each one again in the other call form under its own JVM name. API errors flow from
 * displayApiError: a 401 leads to showPopUp, whose OK button logs out and restarts at the login
 * screen, while other statuses go to showSnack. Most date helpers work in UTC, and several return
 * a fallback value instead of throwing on bad input.
 */
package com.norrilia.utils

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import com.facebook.login.LoginManager
import com.norrilia.R
import com.norrilia.ui.loginsignup.LoginSignUpActivity

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import org.json.JSONObject

/*hide keyboard*/
fun Context.hideKeyboard(activity: Activity) {
    // Both the service lookup and the focused view come from the activity argument, not from the
    // receiver.
    val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view: View? = activity.currentFocus
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
        view = View(activity)
    }
    // Passing 0 sets none of the HIDE_* flags.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun View.hideKeyboard(context: Context) {
    // This variant uses this view's own window token, so the view must be attached to the window
    // that holds the keyboard.
    val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

/*Snackbar for msg*/
fun View.showSnack(resId: Int) {
    // Any exception while building or styling is printed and swallowed, so the caller gets no
    // snackbar and no signal. A null result from the text view lookup makes the cast throw.
    try {
        val snackbar = Snackbar.make(this, resId, Snackbar.LENGTH_LONG)
        val view = snackbar.view
        // Reaches into the snackbar's own text view so longer messages can wrap to three lines.
        val tv = view.findViewById(R.id.snackbar_text) as TextView
        tv.setMaxLines(3)
        // The action only dismisses the snackbar early, and LENGTH_LONG still hides it on its own.
        snackbar.setAction(R.string.okay) { snackbar.dismiss() }
        view.setBackgroundColor(Color.parseColor("#F3331A48"))
        snackbar.setActionTextColor(Color.parseColor("#FFFFFF"))
        snackbar.show()
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

/*Snackbar for msg*/
fun View.showSnack(msg: String) {
    // This mirrors the resource-id overload line for line, so any style change has to be made in
    // both.
    try {
        val snackbar = Snackbar.make(this, msg, Snackbar.LENGTH_LONG)
        val view = snackbar.view
        val tv = view.findViewById(R.id.snackbar_text) as TextView
        tv.setMaxLines(3)
        snackbar.setAction(R.string.okay) { snackbar.dismiss() }
        view.setBackgroundColor(Color.parseColor("#F3331A48"))
        snackbar.setActionTextColor(Color.parseColor("#FFFFFF"))
        snackbar.show()
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

/*Snackbar for msg*/
fun View.showSomeWWerror() {
    // Thin wrappers that fix the message to one string resource.
    this.showSnack(R.string.sww_error)
}

/*Snackbar for msg*/
fun View.showNetworkError() {
    this.showSnack(R.string.network_error)
}

/**
 * The receiver must be an AppCompatActivity or the cast in the button handler throws. The dialog
 * has one button and setCancelable(false), so the user must tap OK, which opens this app's system
 * details page with request code 100 for onActivityResult.
 */
fun Context.showMessageOKCancel(message: String) {
    AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The "package" scheme with this app's package name selects which app the details
                // settings page shows.
                val uri = Uri.fromParts("package", getPackageName(), null)
                intent.data = uri
                (this as AppCompatActivity).startActivityForResult(intent, 100)
            })
            .setCancelable(false)
            .create()
            .show()
}

fun Context.isNetworkActive(): Boolean {
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, so the safe call yields false. A
    // network that is still connecting already counts as active.
    return activeNetwork?.isConnectedOrConnecting == true
}

fun Context.isNetworkActiveWithMessage(): Boolean {
    val isActive = this.isNetworkActive()
    if (!isActive) {
        // Uses the same string resource as showNetworkError.
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
    }
    return isActive
}


/**
 * Equal times count as in order. An unparseable string becomes Date(0) through parseDate, so a bad
 * start with any valid end returns true.
 */
fun View.compareDates(startTime: String, endTime: String, inputFormat: String): Boolean {
    val dateCompareOne = parseDate(startTime, inputFormat)
    val dateCompareTwo = parseDate(endTime, inputFormat)
    if (dateCompareOne.time <= dateCompareTwo.time) return true
    return false
}

fun Context.displayApiError(errorBody: ResponseBody?, view: View?) {
    try {
        // Expects a body like {"statusCode": 401, "message": "..."}. A null body, non-JSON text or
        // a missing key throws inside the try and is only printed. The body string can be read
        // only once.
        val jsonObject = JSONObject(errorBody?.string())
        val statusCode = jsonObject.getInt("statusCode")
        val msg = jsonObject.getString("message")
        // A 401 forces the logout popup. Other codes show a snackbar, but only when a view was
        // passed.
        if (statusCode == 401) {
            showPopUp(this, msg)
        } else {
            if (view != null) {
                view.showSnack(msg)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace();
    }
}

/**
 * A null message throws at the !! assertion. The context must be an AppCompatActivity for
 * finishAffinity.
 */
fun showPopUp(context: Context, string: String?) {
    showMessageOKCancel(string!!, context, DialogInterface.OnClickListener { dialog, which ->
        LoginManager.getInstance().logOut()
        context.clearAllNotifications()
        com.norrilia.socket.SocketManager.disconnect()
        // The device token is read before removeAll and saved again afterwards, so it survives
        // logout while every other preference is cleared.
        var reg_id = PrefsManager.get().getString("deviceToken", "")
        PrefsManager.get().removeAll();
        PrefsManager.get().save("deviceToken", reg_id);
        (context as AppCompatActivity).finishAffinity()
        context.startActivity(Intent(context, LoginSignUpActivity::class.java))
    })
}

fun Context.clearAllNotifications() {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancelAll()
}

/**
 * Private overload whose caller supplies the OK listener. Its parameter order keeps it apart from
 * Context.showMessageOKCancel.
 */
private fun showMessageOKCancel(message: String, context: Context, okListener: DialogInterface.OnClickListener) {
    AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.ok, okListener)
            .setCancelable(false)
            .create()
            .show()
}

fun getTimeAgo(dateToFormat: String): String {
    val format = SimpleDateFormat(AppConstants.DATE_FORMAT_BACKEND, Locale.getDefault())
    // Backend timestamps are read as UTC. On a mismatch, parse throws ParseException, which is not
    // caught here.
    format.timeZone = TimeZone.getTimeZone("UTC")
    val date = format.parse(dateToFormat)
    val time = date.time
    val now = System.currentTimeMillis()
    // Minute resolution relative to now. For example, a time 5 minutes back gives
    // platform-localised text such as "5 minutes ago".
    return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString()
}

fun getFormatFromDateUTC(date: Date, format: String): String {
    val sdf = SimpleDateFormat(format, Locale.getDefault())
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    var dateStr: String
    // A formatting failure returns an empty string instead of throwing.
    try {
        dateStr = sdf.format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        dateStr = ""
    }
    return dateStr
}

fun getDateFromFormat(date: String, format: String): Date {
    val sdf = SimpleDateFormat(format, Locale.getDefault())
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    var parsedDate: Date
    try {
        parsedDate = sdf.parse(date)
    } catch (e: Exception) {
        e.printStackTrace()
        // On failure this returns the current time, so invalid input cannot be told apart from
        // "now".
        parsedDate = Calendar.getInstance().time
    }
    return parsedDate
}

fun parseDate(date: String, inputFormat: String): Date {
    // Locale.US lets English month and day names parse whatever the device locale. A
    // ParseException yields the epoch, Date(0).
    val inputParser = SimpleDateFormat(inputFormat, Locale.US)
    inputParser.timeZone = TimeZone.getTimeZone("UTC");
    val parsed: Date
    try {
        parsed = inputParser.parse(date)
    } catch (e: ParseException) {
        return Date(0)
    }
    return parsed
}

fun Context.checkLoginStatus(): Boolean {
    // Any stored value other than 1 counts as logged out, including a missing key, which reads as
    // the default 0.
    if (PrefsManager.get().getInt(AppConstants.LOGIN_STATUS, 0) != 1) {
        val alertDialog = android.support.v7.app.AlertDialog.Builder(this)
        alertDialog.setMessage(getString(R.string.login_please_message))
        alertDialog.setPositiveButton(R.string.login, DialogInterface.OnClickListener { dialog, which ->
            this.startActivity(Intent(this, LoginSignUpActivity::class.java).putExtra("isGuest", true))
        })
        alertDialog.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        alertDialog.show()
        // Returns false at once. The user's choice in the dialog does not change the result.
        return false
    } else {
        return true
    }
}


fun convertDpToPx(dp: Int): Int {
    // Scales by xdpi/160. For example, at xdpi 320, 10 dp gives 20 px. It reads system resources,
    // not an activity's.
    return Math.round(dp * (Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
}

fun convertPxToDp(px: Int): Int {
    // Inverse scaling: at xdpi 320, 20 px gives 10 dp.
    return Math.round(px / (Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
}

fun getFormatFromDate(date: Date, format: String): String {
    // Unlike the UTC variant, this formats in the device's default time zone, with Locale.US.
    val sdf = SimpleDateFormat(format, Locale.US)
    var dateStr: String
    try {
        dateStr = sdf.format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        dateStr = ""
    }
    return dateStr
}

fun Context.setTimeLamp(created_at: Long?, tvUserDes: TextView) {
    val currentTimeMillis = System.currentTimeMillis()
    // A null created_at throws here. The value is in epoch milliseconds. A future time gives a
    // negative diff, which falls into the "now" branch.
    val diff = currentTimeMillis - created_at!!
    val seconds = diff / 1000

    // Buckets: under 60 s is now, then minutes under 60, hours under 24, days under 30, 30-day
    // months under 365 days, and otherwise 365-day years.
    if (seconds < 60) {
        tvUserDes.text = this.getString(R.string.now)
    } else {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diff).toInt()
        if (minutes < 60) {
            tvUserDes.text = minutes.toString() + this.getString(R.string.min)
        } else {
            val hours = TimeUnit.MILLISECONDS.toHours(diff).toInt()
            if (hours < 24) {
                if (hours == 1) {
                    tvUserDes.text = hours.toString() + this.getString(R.string.hour)
                } else {
                    tvUserDes.text = hours.toString() + this.getString(R.string.hours)
                }
            } else {
                val days = TimeUnit.MILLISECONDS.toDays(diff).toInt()
                if (days < 30) {
                    if (days == 1) {
                        tvUserDes.text = days.toString() + this.getString(R.string.dayss)
                    } else {
                        tvUserDes.text = days.toString() + this.getString(R.string.daysss)
                    }
                } else if (days < 365) {
                    // For example, 75 days gives 2 and 45 days gives 1 with the singular resource.
                    val months = days / 30

                    if (months == 1) {
                        tvUserDes.text = months.toString() + this.getString(R.string.monthh)
                    } else {
                        tvUserDes.text = months.toString() + this.getString(R.string.months)
                    }
                } else {
                    // For example, 730 days gives 2. Years have no singular branch.
                    val years = days / 365
                    tvUserDes.text = years.toString() + this.getString(R.string.years)
                }
            }
        }
    }
}

/* The same functions in the other form that callers use */
@JvmName("showSnackOn") fun showSnack(view: View, resId: Int) = view.showSnack(resId)
@JvmName("showSnackOn") fun showSnack(view: View, msg: String) = view.showSnack(msg)
@JvmName("showSomeWWerrorOn") fun showSomeWWerror(view: View) = view.showSomeWWerror()
@JvmName("hideKeyboardOf") fun hideKeyboard(view: View, context: Context) = view.hideKeyboard(context)
@JvmName("showMessageOKCancelIn") fun showMessageOKCancel(context: Context, message: String) = context.showMessageOKCancel(message)
@JvmName("isNetworkActiveIn") fun isNetworkActive(context: Context) = context.isNetworkActive()
@JvmName("compareDatesOn") fun compareDates(view: View, startTime: String, endTime: String, inputFormat: String) = view.compareDates(startTime, endTime, inputFormat)
@JvmName("displayApiErrorIn") fun displayApiError(context: Context, errorBody: ResponseBody?, view: View?) = context.displayApiError(errorBody, view)
@JvmName("checkLoginStatusIn") fun checkLoginStatus(context: Context) = context.checkLoginStatus()
@JvmName("clearAllNotificationsIn") fun clearAllNotifications(context: Context) = context.clearAllNotifications()
/**
 * For helpers that already take the value as a parameter, the wrapper is the extension form
 * instead.
 */
@JvmName("getFormatFromDateOf") fun Date.getFormatFromDate(format: String) = getFormatFromDate(this, format)
@JvmName("getFormatFromDateUTCOf") fun Date.getFormatFromDateUTC(format: String) = getFormatFromDateUTC(this, format)
@JvmName("getDateFromFormatOf") fun String.getDateFromFormat(format: String) = getDateFromFormat(this, format)
@JvmName("parseDateOf") fun String.parseDate(inputFormat: String) = parseDate(this, inputFormat)
@JvmName("getTimeAgoOf") fun String.getTimeAgo() = getTimeAgo(this)

/* support-fragment 28 has no requireView() */
fun android.support.v4.app.Fragment.requireView(): View = view!!
