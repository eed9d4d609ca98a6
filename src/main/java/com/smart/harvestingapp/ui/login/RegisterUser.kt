package com.smart.harvestingapp.ui.login

import com.smart.harvestingapp.data.network.ApiService
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Submits a new user registration as a multipart form.
 *
 * Text fields are sent as form parts; the photo is attached as a separate [MultipartBody.Part].
 * No error handling is done here; the caller interprets the response.
 *
 * @param service Retrofit API interface.
 * @param fields Form fields of the registration.
 * @param photoPart Photo file part.
 */
suspend fun registerUser(
    service: ApiService,
    fields: Map<String, RequestBody>,
    photoPart: MultipartBody.Part
) = service.register(fields, photoPart)
