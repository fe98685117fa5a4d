/*
 * Mutable booking request covering trip, payment mode, amounts, down-payment percentage,
 * installment count, card and travellers. Numbers start at zero and the three lists start empty,
 * not null.
 */
package com.norrilia.model.payment;

import com.norrilia.model.tripdetail.AccomodationPackage;

import java.util.ArrayList;
import java.util.List;

public class BookATrip {

    public String tripId;
    public String paymentMode;
    public float amount=0;
    public float totalAmount=0;
    public int downPayPerc=0;
    public int installmentsNo=0;
    public String cardId;
    public int noOfPeople;
    public List<String> names=new ArrayList<>();
    public List<BookingDatatTrip> bookingData=new ArrayList<>();
    public List<AccomodationPackage> accomodationPackage=new ArrayList<>();
}
