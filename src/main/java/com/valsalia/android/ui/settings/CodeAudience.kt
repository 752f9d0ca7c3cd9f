/*
 * Supplies everything Add shows for each of the three audiences: fill and ink colours, a symbol
 * name and a drawable, a test-tag key, and the wording for tiles, bands, captions and numbered
 * steps. The companion picks which audiences a role string may be offered, and [AddModel] reads
 * that list to choose its root and to check a choice. The composables below draw a code page's
 * audience parts from those properties alone. The only outside state they read is the palette's
 * dark flag, through [inkOnThisGround], which selects [CodeAudience.inkDark] or
 * [CodeAudience.inkLight].
 */
package com.valsalia.android.ui.settings

import androidx.compose.ui.graphics.Color
import com.valsalia.android.R
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.brand.Glyph
import com.valsalia.android.ui.theme.ZrPalette

/**
 * Whose device an Add code is for.
 */
internal enum class CodeAudience {
    /**
     * Every property below uses an exhaustive when over these constants, so a new constant will
     * not compile until each of them handles it.
     */
    Mine,
    Family,
    SomeoneElse;

    /** The audience's fill, the same in light and dark appearance. */
    val fill: Color
        get() =
            when (this) {
                // One colour serves the band's card, the button in both its enabled and disabled
                // states, and, at [WASH_ALPHA], the step badges, so changing it recolours all of
                // them together.
                Mine -> Color(0xFF0A60D6)
                Family -> Color(0xFF1E7D34)
                SomeoneElse -> Color(0xFF6B2FC4)
            }

    /** Ink for a light appearance. */
    val inkLight: Color
        get() =
            when (this) {
                Mine -> Color(0xFF0A4FB0)
                Family -> Color(0xFF17692B)
                SomeoneElse -> Color(0xFF5A26AD)
            }

    /** Ink for a dark appearance — the mirror of [inkLight]. */
    val inkDark: Color
        get() =
            when (this) {
                // Reached through [ink] only when the palette reports a dark appearance; the fill
                // itself does not change with appearance.
                Mine -> Color(0xFF7DB2FF)
                Family -> Color(0xFF6FD38A)
                SomeoneElse -> Color(0xFFB79CFF)
            }

    /** [inkDark] when [dark], else [inkLight]. */
    fun ink(dark: Boolean): Color = if (dark) inkDark else inkLight

    /** The tile wash: the fill at [WASH_ALPHA]. */
    val wash: Color
        get() = fill.copy(alpha = WASH_ALPHA)

    /** The audience's symbol name. */
    val glyph: String
        get() =
            when (this) {
                Mine -> "ipad.and.iphone"
                Family -> "person.2.fill"
                SomeoneElse -> "person.badge.plus"
            }

    /** The tile's material-symbols glyph. */
    internal val icon: Int
        get() =
            when (this) {
                Mine -> R.drawable.ic_ms_devices
                Family -> R.drawable.ic_ms_group_fill
                SomeoneElse -> R.drawable.ic_ms_person_add
            }

    /** Stable identity for test tags, independent of display titles. */
    internal val key: String
        get() =
            when (this) {
                // Feeds [AddTags.tile] and every [CodeAudienceTags] tag, so renaming a key changes
                // tags that tests look up, e.g. "code-step-someone-else-2".
                Mine -> "mine"
                Family -> "family"
                SomeoneElse -> "someone-else"
            }

    /** The question tile's title. */
    val tileTitle: String
        get() =
            when (this) {
                Mine -> "Mine"
                Family -> "A family member's"
                SomeoneElse -> "Someone else's"
            }

    /** The question tile's caption line. */
    val tileSubtitle: String
        get() =
            when (this) {
                Mine -> "Sign in on my other device"
                Family -> "Add them to my family"
                SomeoneElse -> "Invite a friend"
            }

    /** The right-column line, written in full. */
    val tileBody: String
        get() =
            when (this) {
                Mine -> "It joins this account. The code is yours — don't send it to other people."
                Family -> "They join your family: you see their devices and manage their access."
                SomeoneElse -> "They get an account of their own. Nothing of yours is shared."
            }

    /** The tile's call to action. */
    val tileAction: String
        get() =
            when (this) {
                Mine -> "Show my code"
                Family -> "Add a member"
                SomeoneElse -> "Show invite code"
            }

    val screenTitle: String
        get() =
            when (this) {
                Mine -> "My other device"
                Family -> "Family member"
                SomeoneElse -> "Invite someone"
            }

    /** Written per audience, not derived. */
    val bandTitle: String
        get() =
            when (this) {
                Mine -> "For your own devices only"
                Family -> "For a family member"
                SomeoneElse -> "For someone else"
            }

    val bandBody: String
        get() =
            when (this) {
                Mine -> "Anyone with this code signs in as you. Don't send it to other people."
                Family ->
                    "They sign in as themselves, inside your family. Anyone " +
                        "with their code can do the same — send it privately."
                SomeoneElse ->
                    "They get an account of their own, separate from yours. " +
                        "Nothing of yours is shared."
            }

    /** Whose device this is, named precisely. */
    val squareCaption: String
        get() =
            when (this) {
                // Family and SomeoneElse share one caption, since both name a device that is not
                // the user's.
                Mine -> "For your other device"
                Family, SomeoneElse -> "For their device"
            }

    /** The caption as it is shown — uppercase. */
    val squareCaptionShown: String get() = squareCaption.uppercase(Locale.ROOT)

    /** The panel's numbered steps, parameterized by whose device this is. */
    val steps: List<String>
        get() =
            when (this) {
                // Every list holds three steps. [CodeSteps] numbers them from 1, and a step's
                // number also becomes part of its test tag.
                Mine ->
                    listOf(
                        "On your other device, open ValsaLia",
                        "Under “Have a code”, type the code or tap Scan",
                        "It signs in to this account",
                    )
                Family ->
                    listOf(
                        "They install ValsaLia",
                        "Under “Have a code”, type the code or tap Scan",
                        "They join your family",
                    )
                SomeoneElse ->
                    listOf(
                        "They install ValsaLia",
                        "Under “Have a code”, type the code or tap Scan",
                        "They get an account of their own",
                    )
            }

    /**
     * Roles are matched by exact string equality. A null or unknown role is in neither set.
     */
    companion object {
        /** The alpha of [wash]. */
        const val WASH_ALPHA = 0.14f

        /** Roles that may invite someone else. */
        private val rolesThatMayInvite = setOf("powered", "member")

        /** Roles that may add a family member. Narrower than [rolesThatMayInvite]. */
        private val rolesThatMayAddMembers = setOf("powered")

        /**
         * True for "powered" and "member". A null role gives false.
         */
        fun mayInvite(role: String?): Boolean = role in rolesThatMayInvite

        /** The audiences to offer, in order — Mine, Family, Someone else. */
        fun offered(role: String?): List<CodeAudience> =
            buildList {
                // Mine is always offered. For example, "powered" gives [Mine, Family,
                // SomeoneElse], "member" gives [Mine, SomeoneElse], and null gives [Mine], which
                // makes [AddModel] land on its Mine page with no question.
                add(Mine)
                if (role in rolesThatMayAddMembers) add(Family)
                if (mayInvite(role)) add(SomeoneElse)
            }
    }
}

/** The ink to use for caption/step text on this audience's own ground, following the current palette's dark flag. */
@Composable
internal fun CodeAudience.inkOnThisGround(): Color = ink(ZrPalette.current.dark)

/** The filled audience band: glyph, title and body in white on the audience [CodeAudience.fill]. */
@Composable
internal fun CodeBand(
    audience: CodeAudience,
    modifier: Modifier = Modifier,
) {
    // Merging descendants makes accessibility services read the title and body as a single node,
    // and the tag names the band per audience.
    Card(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag(CodeAudienceTags.band(audience))
                .semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = audience.fill, contentColor = Color.White),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed 34dp box centres the 26dp glyph, so the text column starts at the same x
            // for every audience whatever the glyph's shape.
            Box(modifier = Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                Glyph(audience.icon, null, Modifier.size(26.dp), Color.White)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    audience.bandTitle,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    audience.bandBody,
                    color = Color.White,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/** The audience caption shown under the square code. */
@Composable
internal fun AudienceCaption(
    audience: CodeAudience,
    modifier: Modifier = Modifier,
) {
    // Locale.ROOT uppercases the same way on every device, so the caption does not change with the
    // user's locale (Turkish dotted i, for instance).
    Text(
        audience.squareCaptionShown,
        modifier = modifier.fillMaxWidth().testTag(CodeAudienceTags.caption(audience)),
        color = audience.inkOnThisGround(),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
        textAlign = TextAlign.Center,
    )
}

/** A full-width button in the audience fill; while [busy] it is disabled and shows a spinner instead of its label. */
@Composable
internal fun AudienceButton(
    title: String,
    icon: Int,
    audience: CodeAudience,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    busyTag: String? = null,
) {
    // Disabled colours repeat the enabled ones, so while busy the button keeps its fill and white
    // content instead of fading. enabled = !busy still blocks further clicks until busy clears.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 50.dp).testTag(tag),
        enabled = !busy,
        shape = RoundedCornerShape(14.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = audience.fill,
                contentColor = Color.White,
                disabledContainerColor = audience.fill,
                disabledContentColor = Color.White,
            ),
    ) {
        if (busy) {
            // The spinner is tagged only when a busyTag is given. Otherwise an empty Modifier is
            // chained, which adds nothing.
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .size(20.dp)
                        .then(if (busyTag != null) Modifier.testTag(busyTag) else Modifier),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Glyph(icon, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The numbered steps for this audience, one row per step with a numbered badge on the audience wash. */
@Composable
internal fun CodeSteps(audience: CodeAudience) {
    // The ink is read once per composition and shared by every badge number in this card.
    val ink = audience.inkOnThisGround()
    SettingsCard {
        // Because number is index + 1, badges and tags are 1-based. The third Family step shows
        // "3" and is tagged "code-step-family-3".
        audience.steps.forEachIndexed { index, step ->
            val number = index + 1
            // A divider comes before every row except the first, so three steps get two dividers.
            // 54dp equals the row's 16dp start padding plus the 26dp badge plus the 12dp spacer,
            // which is where the step text begins.
            if (index > 0) {
                RowDivider(54.dp)
            }
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag(CodeAudienceTags.step(audience, number))
                        .semantics(mergeDescendants = true) {}
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge ground is the fill at 0.14 alpha, and the number on it uses the
                // audience ink rather than white so it stays legible on that pale wash.
                Box(
                    modifier = Modifier.size(26.dp).background(audience.wash, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        number.toString(),
                        color = ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    step,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
