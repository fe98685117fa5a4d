/*
 * Holds a room's booking values as mutable fields and lets an instance pass through an Android
 * Parcel. The Parcel constructor reads fields in the same order that writeToParcel writes them,
 * and CREATOR rebuilds instances through that constructor. Nullable Ints use writeValue and
 * readValue so that null survives the round trip, and each Boolean travels as one byte.
 */
package com.norrilia.model.tripdetail

import android.os.Parcel
import android.os.Parcelable

class RoomData() : Parcelable{

    var roomId: String? = null

    var roomPrice: Int? = null

    var totalRooms: Int? = null

    var roomLeft: Int? = null

    var _id: String? = null

    var description: String? = null

    var title: String? = null

    var accomodateCount: Int? = null

    var isPrivate: Boolean = false

    var remainingPeople: Int = 0

    var roomBooked: Int? = null

    var isSelected : Boolean = false

    /**
     * Reads must keep the exact order of writeToParcel, since swapping any two would shift every
     * later field.
     */
    constructor(parcel: Parcel) : this() {
        roomId = parcel.readString()
        // readValue gives back null when null was written, and the safe cast also gives null for
        // any non-Int value.
        roomPrice = parcel.readValue(Int::class.java.classLoader) as? Int
        totalRooms = parcel.readValue(Int::class.java.classLoader) as? Int
        roomLeft = parcel.readValue(Int::class.java.classLoader) as? Int
        _id = parcel.readString()
        description = parcel.readString()
        title = parcel.readString()
        accomodateCount = parcel.readValue(Int::class.java.classLoader) as? Int
        // Any nonzero byte reads as true, and writeToParcel only writes 1 or 0.
        isPrivate = parcel.readByte() != 0.toByte()
        // remainingPeople is non-null, so it is written as a plain int with no null marker.
        remainingPeople = parcel.readInt()
        roomBooked = parcel.readValue(Int::class.java.classLoader) as? Int
        isSelected = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roomId)
        parcel.writeValue(roomPrice)
        parcel.writeValue(totalRooms)
        parcel.writeValue(roomLeft)
        parcel.writeString(_id)
        parcel.writeString(description)
        parcel.writeString(title)
        parcel.writeValue(accomodateCount)
        parcel.writeByte(if (isPrivate) 1 else 0)
        parcel.writeInt(remainingPeople)
        parcel.writeValue(roomBooked)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field that Android looks up to rebuild
     * RoomData from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<RoomData> {
        override fun createFromParcel(parcel: Parcel): RoomData {
            return RoomData(parcel)
        }

        override fun newArray(size: Int): Array<RoomData?> {
            return arrayOfNulls(size)
        }
    }

}
