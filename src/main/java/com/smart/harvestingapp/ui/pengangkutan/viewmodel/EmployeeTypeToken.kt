/*
 * Captures the List<EmployeeDto> type so Gson can deserialize employee lists.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import com.google.gson.reflect.TypeToken

private class EmployeeTypeToken : TypeToken<List<EmployeeDto>>()
