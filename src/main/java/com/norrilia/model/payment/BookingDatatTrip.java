/*
 * One hotel's booking in the cart, mapped by Gson to the JSON keys named. StaticFunctions fills
 * rooms and totalAmount, which sums truncated room price times people per room.
 */
package com.norrilia.model.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BookingDatatTrip {

    @SerializedName("bookFrom")
    @Expose
    public String bookFrom;
    @SerializedName("bookTo")
    @Expose
    public String bookTo;
    @SerializedName("hotelId")
    @Expose
    public String hotelId;
    @SerializedName("totalAmount")
    @Expose
    public float totalAmount;
    @SerializedName("rooms")
    @Expose
    public List<RoomDataTrip> rooms=new ArrayList<>();

}
