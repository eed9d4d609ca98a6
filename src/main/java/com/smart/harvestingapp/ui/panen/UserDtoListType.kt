/*
 * Gives Gson the full List<UserDto> type, which generic erasure would otherwise lose.
 */
package com.smart.harvestingapp.ui.panen

import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.UserDto

class UserDtoListType : TypeToken<List<UserDto>>()
