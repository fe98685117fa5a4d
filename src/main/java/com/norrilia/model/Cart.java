/*
 * Cart of hotel bookings keyed by hotel id, rewritten by StaticFunctions.
 */
package com.norrilia.model;

import com.norrilia.model.payment.BookingDatatTrip;

import java.util.HashMap;

public class Cart {
    public HashMap<String,BookingDatatTrip> hashMap=new HashMap<>();
}
