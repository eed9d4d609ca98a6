/*
 * Gives Gson the List<UserDto> type so that arrays parse into typed UserDto elements.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class UsersListType : TypeToken<List<UserDto>>()
