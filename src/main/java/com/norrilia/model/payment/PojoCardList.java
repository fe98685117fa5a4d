/*
 * Gson envelope for a card-list response: a status code, a message, and a list of Datum that stays
 * null when "data" is absent.
 */
package com.norrilia.model.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PojoCardList {

    @SerializedName("statusCode")
    @Expose
    public Integer statusCode;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("data")
    @Expose
    public List<Datum> data = null;

}
