/*
 * Gson model of one stored payment card, holding ids, card token and type, a user id for the
 * payment service, the last four digits, status flags and creation time. The two flags are boxed
 * Booleans, so an absent JSON key leaves them null, not false.
 */
package com.norrilia.model.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Datum {

    @SerializedName("_id")
    @Expose
    public String _id;
    @SerializedName("cardToken")
    @Expose
    public String cardToken;
    @SerializedName("cardType")
    @Expose
    public String cardType;
    @SerializedName("stripeUserId")
    @Expose
    public String stripeUserId;
    @SerializedName("userId")
    @Expose
    public String userId;
    @SerializedName("lastFourDigit")
    @Expose
    public String lastFourDigit;
    @SerializedName("defaultStatus")
    @Expose
    public Boolean defaultStatus;
    @SerializedName("isDeleted")
    @Expose
    public Boolean isDeleted;
    @SerializedName("createdOn")
    @Expose
    public String createdOn;

}
