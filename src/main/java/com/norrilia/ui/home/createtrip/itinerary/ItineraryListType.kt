/*
 * Gson type token for reading a List of ItineararyBackend.
 */
package com.norrilia.ui.home.createtrip.itinerary

import com.google.gson.reflect.TypeToken
import com.norrilia.model.foursquare.ItineararyBackend

class ItineraryListType : TypeToken<List<ItineararyBackend>>()
