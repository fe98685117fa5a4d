/*
 * Keeps a booking cart of hotels and their rooms in PrefsManager under the key "CaRtBooking".
 * saveHotel and removeHotel each load the stored Cart, or start a new one when none is stored,
 * then change its map of hotel id to BookingDatatTrip and write the whole Cart back. Nothing is
 * cached between calls, so every call reloads the cart. getList only reads the cart.
 */
package com.norrilia.utils;

import com.norrilia.model.Cart;
import com.norrilia.model.payment.BookingDatatTrip;
import com.norrilia.model.payment.RoomDataTrip;
import com.norrilia.model.tripdetail.PackagesData;
import com.norrilia.model.tripdetail.RoomData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StaticFunctions {

    /**
     * Adds one room for numberOfPeople to the hotel's entry, keyed by
     * bookingData.getHotelId().get_id(). numberOfPeople is unboxed in the price math, so it must
     * not be null.
     */
    public static void saveHotel(PackagesData bookingData, RoomData item, Integer numberOfPeople) {

        HashMap<String, BookingDatatTrip> mapBookingDataLocal = new HashMap<>();
        // A null result means no cart is saved yet. The empty local map then becomes the new
        // cart's map at the end.
        Cart cartSaved = PrefsManager.Companion.get().getObject("CaRtBooking", Cart.class);
        if (cartSaved != null) {
            mapBookingDataLocal = cartSaved.hashMap;
        } else {
            cartSaved = new Cart();
        }


        BookingDatatTrip bookingDatatTrip;
        // When the hotel is already in the cart, the room is appended and its price added to
        // totalAmount; the dates are left unchanged.
        if (mapBookingDataLocal.containsKey(bookingData.getHotelId().get_id())) {
            //Hotels exists in cart add to list
            bookingDatatTrip = mapBookingDataLocal.get(bookingData.getHotelId().get_id());
            RoomDataTrip roomDataTrip = new RoomDataTrip();
            roomDataTrip.accomodateCount = item.getAccomodateCount();
            roomDataTrip.roomId = item.getRoomId();
            roomDataTrip.bedBooked = numberOfPeople;
            bookingDatatTrip.rooms.add(roomDataTrip);
            // The price is truncated before it is multiplied: a room price of 49.9 for 3 people
            // adds 49 * 3 = 147, not 149.7.
            bookingDatatTrip.totalAmount += item.getRoomPrice().intValue() * numberOfPeople;

        } else {
            bookingDatatTrip = new BookingDatatTrip();
            RoomDataTrip roomDataTrip = new RoomDataTrip();
            roomDataTrip.accomodateCount = item.getAccomodateCount();
            roomDataTrip.roomId = item.getRoomId();
            roomDataTrip.bedBooked = numberOfPeople;
            List<RoomDataTrip> roomDataTrips = new ArrayList<>();
            roomDataTrips.add(roomDataTrip);
            bookingDatatTrip.rooms = roomDataTrips;
            bookingDatatTrip.bookTo = bookingData.getStartDate();
            bookingDatatTrip.bookFrom = bookingData.getEndDate();
            bookingDatatTrip.hotelId = bookingData.getHotelId().get_id();
            bookingDatatTrip.totalAmount = item.getRoomPrice().intValue() * numberOfPeople;

        }

        // An existing hotel's entry was already changed in place, so this put just replaces it
        // with itself. For a new hotel it adds the entry.
        mapBookingDataLocal.put(bookingData.getHotelId().get_id(), bookingDatatTrip);
        cartSaved.hashMap = mapBookingDataLocal;
        PrefsManager.Companion.get().save("CaRtBooking", cartSaved);
    }

    /**
     * Takes a room off the hotel's entry. When the hotel is not in the cart the map is left as it
     * is, but the cart is still written back.
     */
    public static void removeHotel(PackagesData bookingData, RoomData item, Integer numberOfPeople) {

        HashMap<String, BookingDatatTrip> mapBookingDataLocal = new HashMap<>();
        Cart cartSaved = PrefsManager.Companion.get().getObject("CaRtBooking", Cart.class);
        if (cartSaved != null) {
            mapBookingDataLocal = cartSaved.hashMap;
        } else {
            cartSaved = new Cart();
        }

        if (mapBookingDataLocal.containsKey(bookingData.getHotelId().get_id())) {
            //Hotel exists in cart: drop it if this is its last room, otherwise drop the room
            BookingDatatTrip bookingDatatTrip = mapBookingDataLocal.get(bookingData.getHotelId().get_id());
            // A hotel with a single room is removed outright, and the room id is not compared on
            // this path.
            if (bookingDatatTrip.rooms.size()==1){
                mapBookingDataLocal.remove(bookingDatatTrip.hotelId);
            }else {
                // Matches item.getRoomId(), which saveHotel stores, and takes the room's price
                // off totalAmount. After a removal the loop still moves on, so the element that
                // shifts into slot i is skipped.
                for (int i=0;i<bookingDatatTrip.rooms.size();i++){
                    if (bookingDatatTrip.rooms.get(i).roomId.equals(item.getRoomId())){
                        // remove(i) returns the removed room, so its bedBooked sets the deduction.
                        // With a price of 49.9 and 3 beds this subtracts 49 * 3 = 147, the same
                        // amount saveHotel added.
                        bookingDatatTrip.totalAmount -= item.getRoomPrice().intValue() * bookingDatatTrip.rooms.remove(i).bedBooked;
                    }
                }
                mapBookingDataLocal.put(bookingDatatTrip.hotelId, bookingDatatTrip);
            }


        }
        cartSaved.hashMap = mapBookingDataLocal;
        PrefsManager.Companion.get().save("CaRtBooking", cartSaved);
    }

    /**
     * Returns a new list of the cart's hotel bookings, or an empty list when no cart is saved. It
     * follows HashMap iteration order, which is unspecified.
     */
    public static List<BookingDatatTrip> getList() {
        Cart cartSaved = PrefsManager.Companion.get().getObject("CaRtBooking", Cart.class);
        if (cartSaved!=null){
            return  new ArrayList<>(cartSaved.hashMap.values());
        }
        return new ArrayList<>();
    }
}
