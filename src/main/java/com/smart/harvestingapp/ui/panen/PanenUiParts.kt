/*
 * Shared Compose pieces for the harvest screens, plus a Context helper. findActivity walks the
 * chain of wrapped contexts to reach the hosting Activity. SectionHeader and AppTopBar draw
 * headings in a fixed style. NfcResumeTabulation turns a card payload into key/value rows, falling
 * back to the raw text when the payload is not JSON objects. None of these composables keeps state
 * of its own except the scroll position of the table.
 */
package com.smart.harvestingapp.ui.panen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonParser

/** The activity behind a Compose context (unwrapping ContextWrappers), or null. */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    // Each wrapper is unwrapped through baseContext until an Activity turns up; a context that is
    // not a ContextWrapper ends the loop, and the function returns null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Section title with its icon, used by the doket form and detail lists. */
@Composable
fun SectionHeader(title: String, icon: ImageVector, iconColor: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon has no content description because the title text beside it already names the
        // section.
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(20.dp))
        Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color(0xFF1E293B))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBackClick: () -> Unit, showBackButton: Boolean = true) {
    // The back icon is drawn only when showBackButton is true; otherwise the navigation slot stays
    // empty.
    TopAppBar(
        title = { Text(title, color = Color.White, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            if (showBackButton) {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali", tint = Color.White)
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF00796B))
    )
}

/** A card payload as a two-column table: the fields of a JSON object (or of each object of an array), else the raw text. */
@Composable
fun NfcResumeTabulation(payload: String, modifier: Modifier = Modifier) {
    // Any parse error, or a root or array element that is not a JSON object, makes asJsonObject or
    // parseString throw, and getOrElse then yields a single "Data" row holding the raw payload.
    val rows: List<Pair<String, String>> = runCatching {
        val root = JsonParser.parseString(payload)
        // For an array, the rows of every object are joined in order, so the same key can appear
        // once per object.
        val objects = if (root.isJsonArray) root.asJsonArray.map { it.asJsonObject } else listOf(root.asJsonObject)
        // Null fields are dropped, primitives show their plain text, and nested values show their
        // JSON text. For example, {"a":1,"b":null,"c":[2]} gives the rows a→"1" and c→"[2]".
        objects.flatMap { obj -> obj.entrySet().filter { !it.value.isJsonNull }.map { it.key to (if (it.value.isJsonPrimitive) it.value.asString else it.value.toString()) } }
    }.getOrElse { listOf("Data" to payload) }
    // verticalScroll lets a long payload scroll inside whatever size the caller's modifier gives.
    Column(modifier = modifier.background(Color.White).verticalScroll(rememberScrollState()).padding(8.dp)) {
        rows.forEach { (key, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // The 0.4/0.6 weights split each row so the key takes 40% of the width and the
                // value 60%.
                Text(key, modifier = Modifier.weight(0.4f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF475569))
                Text(value, modifier = Modifier.weight(0.6f), fontSize = 12.sp, color = Color(0xFF0F172A))
            }
        }
    }
}
