/*
 * Builds two pieces of the node picker: a search text field and the section headers that a lazy
 * list shows above each group of nodes. The search field keeps no state of its own. The caller
 * owns the query, and every edit reaches it through onQuery, including the clear button's empty
 * string. The nodeListHeader extension maps a NodeList kind to an icon, a title and a tag, then
 * hands them to NodeListHeader. That one tag is both the lazy item's key and its test tag, so each
 * kind's header is a single stable item.
 */
package com.valsalia.android.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.R
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.dashboard.NodeList
import com.valsalia.core.logic.NodePickerLists

/**
 * The search field: a single-line input with a leading search icon and a
 * trailing clear button that appears only while [query] is non-empty.
 * The IME's Search action dismisses the keyboard by clearing focus.
 */
@Composable
internal fun NodeSearchField(
    query: String,
    onQuery: (String) -> Unit,
) {
    // The focus manager is read here during composition so that the onSearch lambda below can
    // clear focus when the IME action fires.
    val focusManager = LocalFocusManager.current
    TextField(
        value = query,
        onValueChange = onQuery,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 2.dp, end = 24.dp, bottom = 6.dp)
                .testTag(NodePickerTags.SEARCH),
        placeholder = {
            Text(
                text = NodePickerWords.SEARCH,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        leadingIcon = {
            Glyph(
                R.drawable.ic_ms_search,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        trailingIcon =
            if (query.isEmpty()) {
                // A null slot means no trailing icon is laid out at all while the query is empty.
                null
            } else {
                {
                    // Clearing only calls onQuery(""), so the caller's state decides the result.
                    // Once the caller passes an empty query back in, the branch above yields null
                    // and this button leaves the composition.
                    IconButton(
                        onClick = { onQuery("") },
                        modifier = Modifier.testTag(NodePickerTags.CLEAR),
                    ) {
                        Glyph(
                            R.drawable.ic_ms_close,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions =
            KeyboardActions(
                onSearch = { focusManager.clearFocus() },
            ),
        shape = RoundedCornerShape(10.dp),
        colors =
            TextFieldDefaults.colors(
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
            ),
    )
}

/**
 * One list's section header: a small leading icon, the section title, and the
 * node count at the end. The row merges its children and is marked as a
 * heading so TalkBack reads it as one section heading.
 */
@Composable
fun NodeListHeader(
    icon: Int,
    title: String,
    count: Int,
    tag: String,
) {
    // With mergeDescendants, the icon, title and count form one semantics node, so the heading
    // flag covers the whole row and not each child.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .semantics(mergeDescendants = true) { heading() }
                .testTag(tag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(
            icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the title all the width the other children leave, which pushes the
        // count to the row's end. A long title is squeezed here instead of the count.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Spacer(Modifier.width(8.dp))
        // The count's text comes from NodePickerLists.countLabel for the given count, so its
        // wording lives in the shared logic module and not in this UI code.
        Text(
            text = NodePickerLists.countLabel(count),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            // Tabular figures keep the count's width steady as it changes.
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * Adds one list's header item, keyed by its test tag — kind-specific glyph
 * and title, live count.
 */
fun LazyListScope.nodeListHeader(
    kind: NodeList,
    count: Int,
) {
    // The when is used as an expression, so it must cover every NodeList case to compile. A new
    // kind therefore needs its own mapping here.
    val (icon, title, tag) =
        when (kind) {
            NodeList.Home -> Triple(R.drawable.ic_ms_home, "Home nodes", "home-list-header")
            // Only the Private row takes its title and tag from the shared constants. Home and
            // Fleet use inline literals, so only Private's header can be found through
            // NodePickerTags.
            NodeList.Private -> Triple(R.drawable.ic_ms_lock, NodePickerWords.PRIVATE_HEADER, NodePickerTags.PRIVATE_HEADER)
            NodeList.Fleet -> Triple(R.drawable.ic_ms_language, "Fleet", "fleet-list-header")
        }
    // Lazy-list keys must be unique within one list, so each kind can add its header at most once.
    // For example, NodeList.Private with a count of 3 adds one item keyed "private-list-header".
    item(key = tag) {
        // The same tag is passed on as the row's test tag, so a test finds the header by the very
        // string used as its item key.
        NodeListHeader(icon = icon, title = title, count = count, tag = tag)
    }
}
