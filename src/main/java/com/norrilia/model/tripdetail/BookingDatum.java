/*
 * Gson model of one hotel booking with nested Room_ entries, a HotelId object, dates and an
 * integer total. Unlike BookingDatatTrip, hotelId here is an object and totalAmount an Integer.
 */
package com.norrilia.model.tripdetail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookingDatum {

    @SerializedName("rooms")
    @Expose
    public List<Room_> rooms = null;
    @SerializedName("_id")
    @Expose
    public String _id;
    @SerializedName("hotelId")
    @Expose
    public HotelId hotelId;
    @SerializedName("bookFrom")
    @Expose
    public String bookFrom;
    @SerializedName("totalAmount")
    @Expose
    public Integer totalAmount;
    @SerializedName("bookTo")
    @Expose
    public String bookTo;

}
