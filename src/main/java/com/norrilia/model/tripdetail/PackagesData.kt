/*
 * Lets a package's hotel, dates, trip id and rooms cross Android component boundaries as a
 * Parcelable. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them, because a Parcel stores no field names.
 */
package com.norrilia.model.tripdetail

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

class PackagesData() : Parcelable {
    var hotelId: HotelId? = null
    var _id: String? = null
    var __v: Int? = null
    var endDate: String? = null
    var startDate: String? = null
    var tripId: String? = null
    var rooms: List<RoomData>? = null

    constructor(parcel: Parcel) : this() {
        // The hotel is not Parcelable, so it travels as its JSON.
        hotelId = Gson().fromJson(parcel.readString(), HotelId::class.java)
        _id = parcel.readString()
        // writeValue keeps a null __v distinct from zero, and the safe cast returns that null
        // rather than throwing.
        __v = parcel.readValue(Int::class.java.classLoader) as? Int
        endDate = parcel.readString()
        startDate = parcel.readString()
        tripId = parcel.readString()
        // RoomData's companion serves as the Creator here; a null list written by writeTypedList
        // reads back as null.
        rooms = parcel.createTypedArrayList(RoomData)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(Gson().toJson(hotelId))
        parcel.writeString(_id)
        parcel.writeValue(__v)
        parcel.writeString(endDate)
        parcel.writeString(startDate)
        parcel.writeString(tripId)
        parcel.writeTypedList(rooms)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PackagesData> {
        override fun createFromParcel(parcel: Parcel): PackagesData {
            return PackagesData(parcel)
        }

        override fun newArray(size: Int): Array<PackagesData?> {
            return arrayOfNulls(size)
        }
    }
}
