/*
 * Internal enum with two modes, READ and CLEAR, for NFC actions.
 */
package com.smart.harvestingapp.ui.panen

internal enum class NfcRActionMode { READ, CLEAR }
