package com.valsalia.android.ui.settings

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.components.LocalFloatingBarClearance
import com.valsalia.android.ui.components.floatingBarClearance
import com.valsalia.android.ui.motion.ScreenMoves
import com.valsalia.android.ui.secret.SecretWindowHost
import com.valsalia.android.ui.theme.ZrBottomSheet
import com.valsalia.android.ui.theme.ZrPalette
import com.valsalia.android.ui.theme.screenGround

/**
 * The Add menu: the audience question and every page it leads to, moved between with
 * [ScreenMoves].
 */
@Composable
fun AddScreen(
    settings: SettingsModel,
    onDone: (() -> Unit)?,
    /** Hands a minted code to the system share sheet. */
    onShare: ((String) -> Unit)? = null,
    /** Hands an invite intent to the system share sheet; used by the "someone else" page. */
    onShareInvite: ((Intent) -> Unit)? = null,
) {
    val add = settings.add
    val offered = add.offered
    // Re-check the current page whenever the offered audiences change.
    LaunchedEffect(offered) { add.reconcile() }
    // The lambda is remembered per add model, so pages receive the same lambda across
    // recompositions.
    val back: () -> Unit = remember(add) { { add.back() } }
    // The Done button shown in each page's bar, when there is an [onDone].
    val trailing: @Composable () -> Unit = {
        if (onDone != null) {
            TextButton(onClick = onDone, modifier = Modifier.testTag("add-done")) { Text("Done") }
        }
    }
    ScreenMoves(
        addStop(add.page, add.root),
        ::addMove,
        modifier = Modifier.fillMaxSize().screenGround(ZrPalette.current.ground),
    ) { s ->
        when (s.page) {
            AddPage.Question -> AddQuestion(offered, add::choose, trailing)
            AddPage.Mine -> {
                // This is true only when Mine is the menu's root, not when reached from the
                // question. The scope note is shown only then.
                val account = s.root == AddPage.Mine
                AccountCodeScreen(
                    settings.accountCode,
                    back,
                    add::openDevicesFromCode,
                    onShare,
                    // Opened as the menu's own root, the page shows the Done button.
                    hideScopeNote = !account,
                    trailing = if (account) trailing else { {} },
                )
            }
            AddPage.Devices -> DevicesScreen(settings.devices, back, add::openSignInHistory)
            AddPage.SignInHistory -> SignInHistoryScreen(settings.signInHistory, back)
            AddPage.Family -> FamilyAddPage(settings.family, back, add::openMember, onShare)
            AddPage.FamilyMember -> MemberScreen(settings.member, back, onShare)
            AddPage.SomeoneElse -> ShareBody(settings.share, onShareInvite, back)
        }
    }
}

/**
 * Hosts [AddScreen] in a bottom sheet, inside a [SecretWindowHost].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSheet(
    settings: SettingsModel,
    /** See [AddScreen]'s `onShare`. */
    onShare: ((String) -> Unit)? = null,
    onShareInvite: ((Intent) -> Unit)? = null,
) {
    val add = settings.add
    ZrBottomSheet(
        onDismissRequest = add::onClosed,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        SecretWindowHost {
            // The sheet's content sits in its own window, so test tags are exposed as resource ids
            // here for UI Automator.
            Box(Modifier.fillMaxWidth().semantics { testTagsAsResourceId = true }) {
                // Back steps within the menu first; at its root it closes the sheet.
                BackHandler { if (!add.back()) add.onClosed() }
                // Pages inside the sheet keep no clearance for the floating bar.
                CompositionLocalProvider(LocalFloatingBarClearance provides 0.dp) {
                    // Done closes the sheet, the same as a dismiss.
                    AddScreen(settings, add::onClosed, onShare, onShareInvite)
                }
            }
        }
    }
}

/**
 * The question that opens the menu: one tile per offered audience, stretched to fill the
 * height the page has.
 */
@Composable
private fun AddQuestion(
    offered: List<CodeAudience>,
    onChoose: (CodeAudience) -> Unit,
    trailing: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
                .fillMaxSize()
                .testTag("add-page"),
    ) {
        SheetBar("Add", end = trailing, titleTag = "add-title")
        BoxWithConstraints(modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
        ) {
            val floatingBarClearance = floatingBarClearance()
            // The height the question and tiles may fill, less the column's vertical padding
            // and the floating bar; unbounded when the box is.
            val roomForTiles = if (constraints.hasBoundedHeight) {
                // 24dp is the inner column's top padding of 8 plus its bottom padding of 16.
                maxHeight - 24.dp - floatingBarClearance
            } else {
                Dp.Infinity
            }
            // verticalScroll hands its content unbounded height, so the room is read from the box
            // outside it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp + floatingBarClearance),
            ) {
                StretchedTiles(roomForTiles) {
                    Text(
                        text = "Whose device is it?",
                        modifier = Modifier
                            .padding(start = 4.dp, end = 4.dp, bottom = 4.dp)
                            .testTag("add-question"),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    for (audience in offered) {
                        // More than two audiences switch every tile to the compact layout.
                        AudienceTile(audience, compact = offered.size > 2) { onChoose(audience) }
                    }
                }
            }
        }
    }
}

/**
 * Stacks the first child at its natural height, then the rest with [gap] above each. When
 * [room] is bounded and the rest's minimum heights fit in what is left of it, they share that
 * leftover evenly; otherwise each takes its minimum height.
 */
@Composable
private fun StretchedTiles(room: Dp, gap: Dp = 12.dp, content: @Composable () -> Unit) {
    // The policy is rebuilt only when room or gap changes, so layout keeps one policy across
    // recompositions.
    val measurePolicy = remember(room, gap) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                val width = constraints.maxWidth
                val gapPx = gap.roundToPx()
                // Content must have at least one child, since first() throws on an empty list. The
                // first child is measured at exactly the full width and any height it asks for.
                val floorPlaceable = measurables.first().measure(Constraints(minWidth = width, maxWidth = width))
                val tiles = measurables.drop(1)
                // Minimum heights are queried before measuring, so each tile is measured only
                // once, at its final height.
                val floors = tiles.map { it.minIntrinsicHeight(width) }
                // Height left for the tiles once the first child and the gaps are taken.
                val surplus = if (room == Dp.Infinity) {
                    // With unbounded room there is no surplus, so every tile takes its minimum
                    // height.
                    0
                } else {
                    (room.roundToPx() - floorPlaceable.height - tiles.size * gapPx)
                }
                // With room 600px, a 100px first child and two tiles with 36px gaps, the surplus
                // is 428px. Tile minimums of 150 and 180 sum to 330, which fits, so each gets
                // 214px. Tiles stretch only when all minimums fit. The share is floored, so three
                // tiles over 428px get 142px each and 2px stay unused. A tile whose minimum
                // exceeds the share keeps its minimum, so minimums of 50 and 300 give 214 and 300.
                val grow = if (tiles.isNotEmpty() && floors.sum() <= surplus) surplus / tiles.size else 0
                val placed = tiles.mapIndexed { index, child ->
                    val len = maxOf(floors[index], grow)
                    // Width and height are both fixed, so the tile is measured at exactly len, not
                    // merely at least.
                    child.measure(Constraints(width, width, len, len))
                }
                // Each tile adds its own gap above it, matching the placement loop: 100 + (214 +
                // 36) * 2 = 600 in the example above.
                val height = floorPlaceable.height + placed.sumOf { it.height + gapPx }
                return layout(width, height) {
                    var y = floorPlaceable.height
                    floorPlaceable.place(0, 0)
                    for (p in placed) {
                        // Each tile sits one gap below the bottom of the previous child.
                        val top = y + gapPx
                        p.place(0, top)
                        y = top + p.height
                    }
                }
            }
        }
    }
    Layout(content = content, measurePolicy = measurePolicy)
}

/**
 * One audience's tile: badge, title, subtitle and words on the audience's wash. Compact tiles
 * put the badge beside the text; full ones stack it above.
 */
@Composable
private fun AudienceTile(audience: CodeAudience, compact: Boolean, onClick: () -> Unit) {
    val cardShape = RoundedCornerShape(24.dp)
    val card = Modifier
        .fillMaxWidth()
        .clip(cardShape)
        .background(audience.wash, cardShape)
        .clickable(role = Role.Button, onClick = onClick)
        .testTag(AddTags.tile(audience))
        .padding(if (compact) 18.dp else 22.dp)
    val ink = MaterialTheme.colorScheme.onSurface
    if (compact) {
        Row(
            modifier = card,
            verticalAlignment = Alignment.Top,
        ) {
            TileBadge(audience, size = 48.dp)
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(audience.tileTitle, color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(audience.tileSubtitle, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(9.dp))
                TileWords(audience, compact = true)
            }
        }
    } else {
        // The weighted spacer pushes the words to the bottom of a stretched tile.
        Column(
            modifier = card,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TileBadge(audience, size = 56.dp)
            Spacer(Modifier.height(14.dp))
            Text(audience.tileTitle, color = ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(audience.tileSubtitle, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // This keeps a 28dp gap above the words when the tile is not stretched and the
            // weighted spacer gets no height.
            Spacer(Modifier.height(28.dp))
            Spacer(Modifier.weight(1f))
            TileWords(audience, compact = false)
        }
    }
}

/** The audience's icon in white on a filled circle. */
@Composable
private fun TileBadge(audience: CodeAudience, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .background(audience.fill, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Glyph(
            id = audience.icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.45f),
            tint = Color.White,
        )
    }
}

/** The tile's description and its action line with a chevron. */
@Composable
private fun TileWords(audience: CodeAudience, compact: Boolean) {
    val ink = audience.inkOnThisGround()
    Column {
        Text(
            audience.tileBody,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = if (compact) 13.sp else 15.sp,
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(audience.tileAction, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(4.dp))
            Glyph(
                id = com.valsalia.android.R.drawable.ic_ms_chevron_right,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ink,
            )
        }
    }
}

/**
 * The "add a family device" page: its own top bar over the family add screen with its cards.
 */
@Composable
private fun FamilyAddPage(
    model: FamilyModel,
    onBack: () -> Unit,
    onOpenMember: (Long) -> Unit,
    onShare: ((String) -> Unit)?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = floatingBarClearance()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTopBar(
            title = CodeAudience.Family.screenTitle,
            backTag = "family-invite-back",
            onBack = onBack,
            titleTag = "family-invite-title",
        )
        FamilyAddScreen(model, true, onShare, onOpenMember)
        Spacer(Modifier.height(24.dp))
    }
}
