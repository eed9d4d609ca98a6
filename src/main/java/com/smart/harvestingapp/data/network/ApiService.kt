/*
 * Declares the suspend endpoints that Retrofit turns into HTTP calls to the harvesting backend.
 * They cover login and registration, master-data and report lookups, TPH, harvest, transport and
 * attendance records, file download, the update check and logout. Most endpoints wrap their
 * payload in ApiEnvelope. Calls returning Response let the caller inspect the status code. Calls
 * returning the envelope or LoginResponse directly throw a Retrofit HttpException on a non-2xx
 * reply.
 */
package com.smart.harvestingapp.data.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Retrofit interface for the harvesting backend API.
 */
interface ApiService {

    /**
     * Returns the body directly, so a failed login surfaces as an exception rather than a Response
     * to inspect.
     */
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * Each map entry becomes a form part named by its key. JvmSuppressWildcards keeps the
     * parameter type as Map<String, RequestBody>, which Retrofit needs. The photo part is required
     * here, unlike the nullable image parts below.
     */
    @Multipart
    @POST("api/register")
    suspend fun register(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part photo: MultipartBody.Part
    ): Response<ApiEnvelope<RegisterResponseData>>

    @POST("api/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<ApiEnvelope<Any>>

    /**
     * Each QueryMap entry is appended as a query parameter, and an empty map sends the bare path.
     * Rows come back as untyped maps that callers read by JSON key.
     */
    @GET("api/master/sips-karyawans")
    suspend fun getSipsKaryawans(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Map<String, Any>>>>

    @GET("api/master/maps")
    suspend fun getMaps(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Map<String, Any>>>>

    @GET("api/master/sips-users")
    suspend fun getSipsUsers(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<UserDto>>>

    @GET("api/master/sips-kendaraan")
    suspend fun getSipsKendaraan(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Any>>>

    @GET("api/master/sips-section")
    suspend fun getSipsSection(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Map<String, Any>>>>

    @GET("api/master/sips-fields")
    suspend fun getSipsFields(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Map<String, Any>>>>

    @GET("api/master/sips-karyawans-kemandoran")
    suspend fun getSipsKaryawansKemandoran(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Map<String, Any>>>>

    @GET("api/master/sips-businessunit")
    suspend fun getSipsBusinessUnits(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Map<String, Any>>>>

    @GET("api/report/hasil-panen")
    suspend fun getHasilPanenReport(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Map<String, Any>>>>

    @GET("api/apps/tphs")
    suspend fun getTphs(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<TphDto>>>

    @POST("api/apps/tphs")
    suspend fun createTph(@Body body: TphCreateRequest): Response<ApiEnvelope<TphDto>>

    /**
     * Sends the whole list as one JSON array and expects the created TPHs back as a list.
     */
    @POST("api/apps/tphs/bulk")
    suspend fun createTphData(@Body body: List<NewTphRequest>): Response<ApiEnvelope<List<TphDto>>>

    /**
     * The id is substituted into the path. The raw ResponseBody is returned so the caller decides
     * whether to parse it.
     */
    @PUT("api/apps/tphs/{id}")
    suspend fun updateTph(
        @Path("id") id: Long,
        @Body body: TphUpdateRequest
    ): Response<ResponseBody>

    /**
     * Same method, path and body type as updateTph.
     */
    @PUT("api/apps/tphs/{id}")
    suspend fun updateTphLocation(
        @Path("id") id: Long,
        @Body body: TphUpdateRequest
    ): Response<ResponseBody>

    @DELETE("api/apps/tphs/{id}")
    suspend fun deleteTph(@Path("id") id: Long): Response<ResponseBody>

    @GET("api/apps/panens")
    suspend fun getPanens(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<HarvestingDto>>>

    /**
     * JSON variant; createPanenMultipart posts to the same path with form parts instead.
     */
    @POST("api/apps/panens")
    suspend fun createPanen(@Body body: HarvestingCreateRequest): ApiEnvelope<HarvestingDto>

    /**
     * Retrofit leaves a null images part out of the request, so this can also post fields alone.
     */
    @Multipart
    @POST("api/apps/panens")
    suspend fun createPanenMultipart(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part images: MultipartBody.Part?
    ): ApiEnvelope<HarvestingDto>

    /**
     * Takes a free-form map, so only the keys a caller puts in are sent.
     */
    @PUT("api/apps/panens/{id}")
    suspend fun updatePanen(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): ApiEnvelope<HarvestingDto>

    @GET("api/apps/pengangkutans")
    suspend fun getPengangkutans(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<PengangkutanDto>>>

    @POST("api/apps/pengangkutans")
    suspend fun createPengangkutan(@Body body: PengangkutanCreateRequest): ApiEnvelope<PengangkutanDto>

    /**
     * Sends a PATCH to the spbno-etd subpath of one pengangkutan record, with SpbEtdRequest as the
     * body.
     */
    @PATCH("api/apps/pengangkutans/{id}/spbno-etd")
    suspend fun updateSpbEtd(
        @Path("id") id: Long,
        @Body body: SpbEtdRequest
    ): ApiEnvelope<PengangkutanDto>

    @GET("api/apps/absensis")
    suspend fun getAbsensis(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<AttendanceDto>>>

    @Multipart
    @POST("api/apps/absensis")
    suspend fun createAbsensi(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part images: MultipartBody.Part?
    ): ApiEnvelope<AttendanceDto>

    /**
     * Map values may be null here, unlike in updatePanen; the configured JSON converter decides
     * how nulls are written.
     */
    @PUT("api/apps/absensis/{id}")
    suspend fun updateAbsensi(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): ApiEnvelope<AttendanceDto>

    /**
     * Streaming hands back the body unbuffered, so the caller must read and close it. Url replaces
     * the relative path and, when absolute, the base URL as well.
     */
    @Streaming
    @GET
    suspend fun downloadFile(@Url url: String): Response<ResponseBody>

    /**
     * Has no envelope, so the caller checks the status and reads the fields directly.
     */
    @POST("api/app-update/check")
    suspend fun checkAppUpdate(@Body body: AppUpdateCheckRequest): Response<AppUpdateCheckResponse>

    /**
     * No request body is sent.
     */
    @POST("api/logout")
    suspend fun logout(): ApiEnvelope<Any>

    @GET("api/apps/karyawans")
    suspend fun getKaryawans(@QueryMap params: Map<String, String>): Response<ApiEnvelope<List<Map<String, Any>>>>
}
