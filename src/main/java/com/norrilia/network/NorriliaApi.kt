/*
 * Declares the app's HTTP endpoints as a Retrofit interface. RetrofitClient turns it into one
 * proxy, and each method only builds a Call that the caller must execute or enqueue. Relative
 * paths resolve against the configured base URL, @Body objects go out as JSON through the Gson
 * converter, and @FormUrlEncoded methods send form fields instead. No interceptor adds
 * credentials, so authenticated endpoints take the token as an explicit authorization header on
 * each call, while the rest send none. Responses are parsed by the same Gson instance into the
 * model class named in each Call type.
 */
package com.norrilia.network

import com.norrilia.model.LikePojo
import com.norrilia.model.PopularLocations
import com.norrilia.model.PostComment
import com.norrilia.model.User
import com.norrilia.model.backend.CancelTrip
import com.norrilia.model.backend.LeaderAdd
import com.norrilia.model.backend.PayPendingPayment
import com.norrilia.model.cardlisting.CardListing
import com.norrilia.model.cardlisting.CardListingData
import com.norrilia.model.category.ResponseCat
import com.norrilia.model.chatconversation.ChatConversationMain
import com.norrilia.model.chatsummary.ChatSummary
import com.norrilia.model.commentlisting.CommentListingResponse
import com.norrilia.model.createtrip.CreateTripBackend
import com.norrilia.model.createtriresponse.Response
import com.norrilia.model.delete.DeleteData
import com.norrilia.model.exploretrip.ExploreResponse
import com.norrilia.model.followunfollow.Follow
import com.norrilia.model.foursquare.MainPojo
import com.norrilia.model.hoteldetail.HotelDetail
import com.norrilia.model.hotellisting.HotelListing
import com.norrilia.model.instaimages.InstaImages
import com.norrilia.model.invitedlist.InvitedData
import com.norrilia.model.myprofile.MyProfileResponse
import com.norrilia.model.myreviews.ReviewMain
import com.norrilia.model.mytrips.MyTripsResponse
import com.norrilia.model.notifications.NotificationData
import com.norrilia.model.otherprofile.OtherProfileResponse
import com.norrilia.model.pasttrip.PastTripResponse
import com.norrilia.model.payment.BookATrip
import com.norrilia.model.payment.PojoCardList
import com.norrilia.model.paymenthistory.PaymentData
import com.norrilia.model.reviewadd.AddReview
import com.norrilia.model.searchuser.SearchUser
import com.norrilia.model.toppicks.TopPicks
import com.norrilia.model.travellers.TravellerDetails
import com.norrilia.model.tripdetail.TripData
import com.norrilia.model.tripdetail.TripDetail
import com.norrilia.model.triplisting.TripListing
import com.norrilia.model.uploadimage.UploadImage
import com.norrilia.model.uploadpackage.UploadPackageMain
import com.norrilia.model.version.VersionMain
import java.util.HashMap
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * DESC: this class has all the urls to call apis
 */

interface NorriliaApi {

    /**
     * Sends only the type query, with no header; the VersionMain reply carries currentVersion and
     * currentCriticalVersion inside data.
     */
    @GET("user/getAppVersion")
    fun apiCheckVersion(@Query("type") type: String): Call<VersionMain>


    /**
     * Every map entry is posted as one form field with its key as the field name, so the caller
     * decides the field names.
     */
    @FormUrlEncoded
    @POST("user/registerViaEmail")
    fun apiSignUp(
            @FieldMap params:
            HashMap<String, String>): Call<User>


    /**
     * Same form shape as apiSignUp, but sent to user/register instead of user/registerViaEmail;
     * the reply is also parsed as User.
     */
    @FormUrlEncoded
    @POST("user/register")
    fun apiRegister(
            @FieldMap params:
            HashMap<String, String>): Call<User>

    /**
     * Sends no header; only the email field is posted, and the reply is read as the generic
     * LikePojo result.
     */
    @FormUrlEncoded
    @POST("user/forgotPassword")
    fun apiForgotPassword(@Field("email") email: String): Call<LikePojo>

    /**
     * Both passwords go as plain form fields in the body, next to the token header.
     */
    @FormUrlEncoded
    @POST("user/changePassword")
    fun apiChangePassword(@Header("authorization") authorization: String, @Field("oldPassword") oldPassword: String, @Field("newPassword") newPassword: String): Call<LikePojo>

    /**
     * PUT with no body or fields; only the token header is sent.
     */
    @PUT("user/resendVerificationCode")
    fun apiResendOtp(@Header("authorization") authToken: String): Call<User>

    /**
     * Sends no header. Retrofit throws IllegalArgumentException for a null value in a query map
     * when the request is built, so absent keys must be left out of the map rather than mapped to
     * null.
     */
    @GET("user/tripDetailsV2")
    fun apiTripDetail(
            @QueryMap params:
            Map<String, String?>): Call<TripDetail>

    /**
     * apiGetMyReceipts and apiGetAllPayments both parse into PaymentData but use different paths,
     * myReceipts and myPendingTrips.
     */
    @GET("user/myReceipts")
    fun apiGetMyReceipts(@Header("authorization") authToken: String): Call<PaymentData>

    /**
     * The page number travels as text, so the caller formats it; for example "1" becomes
     * ?pageNo=1.
     */
    @GET("user/getNotifications")
    fun apiGetNotifications(@Header("authorization") authToken: String, @Query("pageNo") pageNumber: String): Call<NotificationData>

    @GET("user/topPicks")
    fun apiGetTopPicks(@QueryMap params:
                       HashMap<String, String>): Call<TopPicks>

    @GET("user/getMyTrips")
    fun apiGetMyTrips(@Header("authorization") authToken: String): Call<MyTripsResponse>

    @POST("user/userLogOut")
    fun apiLogout(@Header("authorization") authToken: String): Call<User>


    /**
     * The whole TripData object is serialized to JSON as the PUT body; apiAddPackage sends the
     * same type to user/addPackage.
     */
    @PUT("user/publishTrip")
    fun apiPublishTrip(@Header("authorization") authToken: String,
                       @Body editTripBackend: TripData): Call<DeleteData>

    @PUT("user/addEditTripLeaders")
    fun apiAddLeader(@Header("authorization") authToken: String,
                     @Body editTripBackend: LeaderAdd): Call<DeleteData>

    /**
     * Itinerary edits reuse CreateTripBackend, the same body type that apiCreateTrip and
     * apiEditTrip send.
     */
    @PUT("user/addEditItinerary")
    fun apiAddItinerary(@Header("authorization") authToken: String,
                        @Body editTripBackend: CreateTripBackend): Call<DeleteData>


    /**
     * This DELETE carries no body, so every selector must be in the query map.
     */
    @DELETE("user/deleteTripData")
    fun apiDeleteData(@Header("authorization") authToken: String,
                      @QueryMap params:
                      HashMap<String, String>): Call<DeleteData>

    @PUT("user/addEditFaq")
    @FormUrlEncoded
    fun apiAddFaq(@Header("authorization") authToken: String,
                  @FieldMap params:
                  HashMap<String, String>): Call<DeleteData>

    /**
     * The leading slash makes Retrofit resolve this path from the host root and drop any path
     * segment of the base URL; with the default base URL the result is the same. Call<Any> lets
     * Gson return a generic tree of maps and lists instead of a model.
     */
    @PUT("/user/clearNotification")
    @FormUrlEncoded
    fun apiDeleteNotification(@Header("authorization") authToken: String,
                              @Field("notificationId") notificationId: String): Call<Any>

    @PUT("user/addPackage")
    fun apiAddPackage(@Header("authorization") authToken: String,
                      @Body editTripBackend: TripData): Call<DeleteData>


    /**
     * Same endpoint as apiAddPackage but with an UploadPackageMain body, whose null fields Gson
     * omits because serializeNulls is not enabled.
     */
    @PUT("user/addPackage")
    fun apiAddPackageAgain(@Header("authorization") authToken: String,
                           @Body editTripBackend: UploadPackageMain): Call<DeleteData>

    /**
     * Booked and saved trip lists share the TripListing reply and the pageNo query.
     */
    @GET("user/myBookedTrips")
    fun apiGetBookedTrips(@Header("authorization") authToken: String, @Query("pageNo") pageNumber: String): Call<TripListing>

    /**
     * Sends no header, so which profile's past trips come back depends only on the map entries.
     */
    @GET("user/pastTripsforProfile")
    fun apiGetPastTrips(
            @QueryMap params:
            HashMap<String, String>): Call<PastTripResponse>

    @GET("user/mySavedTrips")
    fun apiGetSavedTrips(@Header("authorization") authToken: String, @Query("pageNo") pageNumber: String): Call<TripListing>

    @GET("user/searchTripBycategory")
    fun apiGetTipList(@QueryMap params:
                      Map<String, String?>): Call<TripListing>

    @GET("user/trendingScreen")
    fun apiGetExplore(@QueryMap params:
                      HashMap<String, String>): Call<ExploreResponse>

    /**
     * Profile setup and apiEditProfile send the same form-map shape to different paths, and both
     * read the reply as User.
     */
    @FormUrlEncoded
    @POST("user/profileSetUp")
    fun apiSetUpProfile(@Header("authorization") authorization: String, @FieldMap params:
    HashMap<String, String>): Call<User>

    @FormUrlEncoded
    @POST("user/updateProfile")
    fun apiEditProfile(@Header("authorization") authorization: String, @FieldMap params:
    HashMap<String, String>): Call<User>

    /**
     * Posts CreateTripBackend as JSON to user/addTrips; apiEditTrip sends the same type to
     * admin/editTrip and reads the same Response.
     */
    @POST("user/addTrips")
    fun apiCreateTrip(@Header("authorization") authorization: String,
                      @Body createTripBackend: CreateTripBackend): Call<Response>

    /**
     * Sends no header; userId and pageNo are both plain query text.
     */
    @GET("user/instagramImages")
    fun apiGetInstaImages(@Query("userId") userId: String, @Query("pageNo") pageNo:
    String): Call<InstaImages>

    /**
     * The argument named params is posted as the cardId form field.
     */
    @FormUrlEncoded
    @PUT("user/changeDefaultCard")
    fun apiChangeDefaultCard(@Header("authorization") authorization: String, @Field("cardId") params:
    String): Call<CardListing>

    @GET("user/viewAllCard")
    fun apiGetSavedCards(@Header("authorization") authorization: String): Call<CardListing>

    /**
     * The reply is read as PojoCardList, unlike the other card calls, which use CardListing or
     * CardListingData.
     */
    @FormUrlEncoded
    @PUT("user/addCard")
    fun apiAddCard(@Header("authorization") authorization: String, @FieldMap params:
    HashMap<String, String>): Call<PojoCardList>

    /**
     * The value is sent as the cardId query parameter.
     */
    @DELETE("user/deleteCreditCard")
    fun apiDeleteCard(@Header("authorization") authorization: String, @Query("cardId") cardId: String): Call<CardListingData>

    @GET("user/chatSummary")
    fun apiGetChatListing(@Header("authorization") authorization: String): Call<ChatSummary>

    /**
     * A null value in this map makes Retrofit throw, as with apiTripDetail.
     */
    @GET("user/getOthersProfile")
    fun apiGetOtherProfile(
            @QueryMap userId:
            Map<String, String?>): Call<OtherProfileResponse>

    @GET("user/getIndividualChat")
    fun apiGetOneToOneChat(@Header("authorization") authorization: String, @QueryMap userId:
    HashMap<String, String>): Call<ChatConversationMain>

    @GET("user/tripTravellerDetails")
    fun apiTripTravellerDetails(@QueryMap tripId:
                                HashMap<String, String>): Call<TravellerDetails>


    /**
     * isLike is a Boolean here, and Retrofit writes it with toString as true or false;
     * apiLikeUnlikeTrip instead takes its isLike field as text the caller formats.
     */
    @FormUrlEncoded
    @PUT("user/followUnfollowUsers")
    fun apiFollow(@Header("authorization") authorization: String, @Field("userId") params:
    String, @Field("isLike") like: Boolean): Call<Follow>

    @FormUrlEncoded
    @PUT("user/inviteToTrip")
    fun apiInviteToTrip(@Header("authorization") authorization: String, @FieldMap params:
    HashMap<String, String>): Call<Follow>

    @FormUrlEncoded
    @PUT("user/likeUnlikeTrips")
    fun apiLikeUnlikeTrip(@Header("authorization") authorization: String, @Field("tripId") params:
    String, @Field("isLike") like: String): Call<LikePojo>

    @FormUrlEncoded
    @PUT("user/saveTrips")
    fun apiSavedTrip(@Header("authorization") authorization: String, @Field("tripId") params:
    String, @Field("isSave") isSave: String): Call<LikePojo>

    @FormUrlEncoded
    @PUT("user/acceptRejectInvitation")
    fun apiRemoveInvite(@Header("authorization") authorization: String, @Field("tripId") params:
    String, @Field("isAccepted") isAccepted: String): Call<Follow>

    @FormUrlEncoded
    @PUT("user/updateInstaToken")
    fun apiUpdateToken(@Header("authorization") authorization: String, @FieldMap params:
    HashMap<String, String>): Call<User>

    /**
     * The friend list travels as one friends field, so the caller must encode it into a single
     * string.
     */
    @FormUrlEncoded
    @PUT("user/updateFacebookFriends")
    fun apiUpdateFriendList(@Header("authorization") authorization: String, @Field("friends") params: String): Call<Follow>


    /**
     * Extending a due date and apiCancelTrip send the same CancelTrip JSON body to different paths
     * and both read Follow.
     */
    @PUT("user/extendDueDate")
    fun apiExtentDate(@Header("authorization") authorization: String, @Body cancelTrip: CancelTrip): Call<Follow>

    /**
     * Resolved from the host root like apiDeleteNotification; BookATrip goes as the JSON body.
     */
    @PUT("/user/bookATrip")
    fun apibookATrip(@Header("authorization") authorization: String, @Body bookATrip: BookATrip): Call<Follow>

    /**
     * A creator cancels a whole trip with just tripId, while apiCancelJoinee names a bookingId and
     * a reason.
     */
    @PUT("user/createrCancelTrip")
    @FormUrlEncoded
    fun apiCancelCreatorTrip(@Header("authorization") authorization: String,
                             @Field("tripId") tripId: String): Call<LikePojo>

    @PUT("user/createrCancelJoinee")
    @FormUrlEncoded
    fun apiCancelJoinee(@Header("authorization") authorization: String,
                        @Field("bookingId") bookingId: String, @Field("reason") reason: String): Call<LikePojo>

    @GET("user/listInvitedTrips")
    fun apiGetInvitedTripList(@Header("authorization") authorization: String, @Query("pageNo") params:
    String): Call<InvitedData>

    /**
     * The leading slash again resolves from the host root; PayPendingPayment is sent as JSON.
     */
    @PUT("/user/payPendingTrip")
    fun apiPayPendingPayment(@Header("authorization") authorization: String,
                             @Body payPendingPayment: PayPendingPayment): Call<Follow>

    @PUT("user/cancelTrip")
    fun apiCancelTrip(@Header("authorization") authorization: String,
                      @Body cancelTrip: CancelTrip): Call<Follow>

    @GET("user/myPendingTrips")
    fun apiGetAllPayments(@Header("authorization") authorization: String): Call<PaymentData>

    /**
     * Paging and trip selection come only from the map, with the token as a header.
     */
    @GET("user/getComments")
    fun apiGetAllComments(@Header("authorization") authorization: String,
                          @QueryMap map: HashMap<String,
                                  String>): Call<CommentListingResponse>

    @FormUrlEncoded
    @PUT("user/postComments")
    fun apiPostComment(@Header("authorization") authorization: String,
                       @Field("tripId") tripId: String, @Field("comment") comment: String): Call<PostComment>

    @GET("user/myProfileData")
    fun apiGetMyProfile(@Header("authorization") authorization: String,): Call<MyProfileResponse>

    /**
     * Needs no header and no parameters.
     */
    @GET("user/getCategories")
    fun apiGetCategory(): Call<ResponseCat>

    /**
     * The absolute URL (AppConstants.FOURSQUARE_URL) overrides the base URL, so this request goes to
     * the Foursquare host with the same OkHttp client and timeouts. The caller must supply every
     * query value, including the lat,lng pair in ll.
     */
    @GET
    fun apiExplore(
            @Url url: String,
            @Query("client_id") id: String,
            @Query("client_secret") key: String,
            @Query("v") version: String,
            @Query("limit") limit: String,
            @Query("section") section: String,
            @Query("ll") latLng: String
    ): Call<MainPojo>

    /**
     * Hotel detail and apiGetHotels both need the token header and take every filter from the map.
     */
    @GET("user/hotelDetails")
    fun apiGetHotelDetail(@Header("authorization") authorization: String, @QueryMap params: HashMap<String, String>): Call<HotelDetail>

    @GET("user/searchHotels")
    fun apiGetHotels(@Header("authorization") authorization: String, @QueryMap hashMap: HashMap<String, String>): Call<HotelListing>



    /**
     * Multipart POST with no auth header; each map key becomes a part name, and each RequestBody
     * supplies its own content type.
     */
    @Multipart
    @POST("admin/uploadImagesOrVideo")
    fun apiUploadImage(@PartMap params: HashMap<String, okhttp3.RequestBody>): Call<UploadImage>

    /**
     * Sent under admin/ rather than user/, with the same header and body type as apiCreateTrip.
     */
    @POST("admin/editTrip")
    fun apiEditTrip(@Header("authorization") authorization: String,
                    @Body editTripBackend: CreateTripBackend): Call<Response>

    /**
     * Only the code is posted; the token header identifies the account.
     */
    @FormUrlEncoded
    @POST("user/verifyMobileNo")
    fun apiVerifyOtp(
            @Header("authorization") authorization: String,
            @Field("verificationCode") code: String
    ): Call<User>

    /**
     * search and tripId are both required, and Retrofit URL-encodes them into the query string.
     */
    @GET("user/searchUsers")
    fun apiSearchUser(
            @Header("authorization") authorization: String,
            @Query("search") params: String, @Query("tripId") tripId: String
    ): Call<SearchUser>

    /**
     * The rating values come from the map as form fields, and the reply is parsed as AddReview.
     */
    @FormUrlEncoded
    @PUT("user/rateUsers")
    fun apiReview(
            @Header("authorization") authorization: String,
            @FieldMap params:
            HashMap<String, String>
    ): Call<AddReview>

    @GET("user/getReviews")
    fun apiGetMyReviews(
            @Header("authorization") authorization: String
    ): Call<ReviewMain>

    /**
     * The report's content comes only from the map, and the reply is read as User.
     */
    @FormUrlEncoded
    @POST("user/report")
    fun apiReport(
            @Header("authorization") authorization: String,
            @FieldMap params: HashMap<String, String>
    ): Call<User>


    /**
     * Sends no header and no parameters.
     */
    @GET("user/trendingLocations")
    fun apiTrendingLocations(
    ): Call<PopularLocations>



}
