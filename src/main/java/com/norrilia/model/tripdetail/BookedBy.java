/*
 * Gson model of who made a booking: id, full name and picture. lastSeen lacks @Expose and is
 * skipped only when Gson requires that annotation.
 */
package com.norrilia.model.tripdetail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BookedBy {

    public String lastSeen;

    @SerializedName("profilePicURL")
    @Expose
    public ProfilePicURL profilePicURL;
    @SerializedName("_id")
    @Expose
    public String _id;
    @SerializedName("fullName")
    @Expose
    public String fullName;

}
