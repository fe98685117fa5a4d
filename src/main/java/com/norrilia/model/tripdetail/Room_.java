/*
 * Gson model of one booked room inside BookingDatum, mapped to the JSON keys named. roomId is a
 * nested RoomId object, and the number and flag fields are boxed, so missing keys stay null.
 */
package com.norrilia.model.tripdetail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Room_ {

    @SerializedName("roomId")
    @Expose
    public RoomId roomId;
    @SerializedName("_id")
    @Expose
    public String _id;
    @SerializedName("bedBooked")
    @Expose
    public Integer bedBooked;
    @SerializedName("cost")
    @Expose
    public Integer cost;
    @SerializedName("isPrivate")
    @Expose
    public Boolean isPrivate;
    @SerializedName("isExtraMattress")
    @Expose
    public Boolean isExtraMattress;

}
