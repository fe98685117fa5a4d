/*
 * One booked room inside a BookingDatatTrip. The last three fields lack @Expose, so a Gson that
 * requires that annotation skips them. saveHotel sets only roomId, bedBooked and accomodateCount.
 */
package com.norrilia.model.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RoomDataTrip {

    @SerializedName("roomId")
    @Expose
    public String roomId;
    @SerializedName("bedBooked")
    @Expose
    public Integer bedBooked;
    @SerializedName("cost")
    @Expose
    public Integer cost;
    @SerializedName("isPrivate")
    @Expose
    public boolean isPrivate;
    @SerializedName("isExtraMattress")
    @Expose
    public Boolean isExtraMattress;
    public Integer remainingPeople;

    public Float price;

    public int accomodateCount;


}
