/*
 * Gson model of a whole trip booking: hotel bookings, payment mode, tax, total and down payment,
 * traveller names and count, booking time, booker and transaction id. The number fields are boxed,
 * so absent keys read as null. tax and totalPayment are Integers, so a fractional JSON value there
 * will not parse, while downPayment is a Float and accepts one.
 */
package com.norrilia.model.tripdetail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TravellerDetail {

    @SerializedName("bookingData")
    @Expose
    public List<BookingDatum> bookingData = null;
    @SerializedName("_id")
    @Expose
    public String _id;
    @SerializedName("paymentMode")
    @Expose
    public String paymentMode;
    @SerializedName("tax")
    @Expose
    public Integer tax;
    @SerializedName("totalPayment")
    @Expose
    public Integer totalPayment;
    @SerializedName("downPayment")
    @Expose
    public Float downPayment;
    @SerializedName("names")
    @Expose
    public List<String> names = null;
    @SerializedName("bookedOn")
    @Expose
    public String bookedOn;
    @SerializedName("bookedBy")
    @Expose
    public BookedBy bookedBy;
    @SerializedName("noOfPeople")
    @Expose
    public Integer noOfPeople;
    @SerializedName("transactionId")
    @Expose
    public String transactionId;

}
