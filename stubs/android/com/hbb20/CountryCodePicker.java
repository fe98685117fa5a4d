/*
 * Stand-in for com.hbb20:ccp's CountryCodePicker, which no registry serves: only the members that the
 * app calls. It shows the selected country's calling code; the default is the device region's code,
 * looked up with libphonenumber.
 */
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class CountryCodePicker extends TextView {
    private int code;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCountryForPhoneCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()));
    }

    public void setCountryForPhoneCode(int code) {
        this.code = code;
        setText(getSelectedCountryCodeWithPlus());
    }

    public String getSelectedCountryCode() {
        return String.valueOf(code);
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + code;
    }
}
