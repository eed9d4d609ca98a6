package com.smart.harvestingapp.data.session

import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.UserDto

/**
 * Tipe list user cache (Gson deserialization helper).
 */
internal class UserListType : TypeToken<List<UserDto>>()
