package com.valsalia.android.ui.motion

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import com.valsalia.android.ui.Screen

/**
 * The classified direction of a move between two depths. Unknown endpoints do not move: when the
 * depth of either side is not known, the move is treated as lateral and cuts.
 */
fun screenMove(fromDepth: Int?, toDepth: Int?): ScreenMove =
    when {
        // Checking null first leaves both depths non-null for the comparisons below.
        fromDepth == null || toDepth == null -> ScreenMove.None
        toDepth > fromDepth -> ScreenMove.Push
        toDepth < fromDepth -> ScreenMove.Pop
        else -> ScreenMove.None
    }

/**
 * The depth of a top-level destination: [Screen.Connection] is 0, while [Screen.Servers],
 * [Screen.Settings] and [Screen.HomeNodes] are all 1, laterals of each other.
 * [Screen.Consent] and [Screen.SignIn] have no depth (null), so a move involving them cuts.
 */
fun Screen.depth(): Int? =
    when (this) {
        Screen.Consent, Screen.SignIn -> null
        Screen.Connection -> 0
        Screen.Servers, Screen.Settings, Screen.HomeNodes -> 1
    }

/**
 * The move between two top-level destinations, classified by their depths; a cut wherever either
 * has none.
 */
fun mainScreenMove(from: Screen, to: Screen): ScreenMove = screenMove(from.depth(), to.depth())

/** The duration of a screen move, in milliseconds. */
const val SCREEN_MOVE_MILLIS = 350

/** Whether a move plays out in less than a frame: a lateral cut, or any move with animators off. */
fun screenMoveIsInstant(move: ScreenMove, scale: Float): Boolean =
    move == ScreenMove.None || screenMoveMillis(scale) == 0

/**
 * The transition of one move: the incoming content slides in while the outgoing content slides out
 * in the same direction. An instant move gets the cut, not an animated tween that happens to look
 * like one.
 */
fun AnimatedContentTransitionScope<*>.screenTransform(
    move: ScreenMove,
    scale: Float,
): ContentTransform =
    if (screenMoveIsInstant(move, scale)) {
        // With no size transform, both screens keep their own size and nothing animates bounds.
        ContentTransform(EnterTransition.None, ExitTransition.None, sizeTransform = null)
    } else {
        // Scale only switches the slide off. At 0.5 or 2.0 it still lasts 350 ms, while 0 gives 0
        // and was already turned into a cut above.
        val spec = tween<IntOffset>(screenMoveMillis(scale), easing = FastOutSlowInEasing)
        val towards =
            when (move) {
                // Push moves content towards the start edge, so in a left-to-right layout the new
                // screen enters from the right. Pop mirrors this.
                ScreenMove.Push -> AnimatedContentTransitionScope.SlideDirection.Start
                else -> AnimatedContentTransitionScope.SlideDirection.End
            }
        ContentTransform(
            targetContentEnter = slideIntoContainer(towards, spec),
            initialContentExit = slideOutOfContainer(towards, spec),
            sizeTransform = null,
        )
    }

/** The test tag on the departing content while its slide is in flight. */
const val SCREEN_LEAVING = "screen-leaving"

/**
 * Repositions the whole [target] when it changes: a [ScreenMove.Push] slides the new screen in
 * from the trailing edge, a [ScreenMove.Pop] from the leading, and the outgoing one slides out the
 * other way. A move [move] classifies at [ScreenMove.None] simply cuts.
 *
 * While it leaves, the departing content is no longer composed: the last picture recorded from it
 * is drawn instead, unless the window is secure (see [windowIsSecure]).
 */
@Composable
fun <T> ScreenMoves(
    target: T,
    move: (from: T, to: T) -> ScreenMove,
    modifier: Modifier = Modifier,
    scale: Float = rememberAnimatorScale(),
    content: @Composable (T) -> Unit,
) {
    // The lambda is rebuilt only when move or scale change. The states are read when each
    // transition starts.
    val transitionSpec =
        remember<AnimatedContentTransitionScope<T>.() -> ContentTransform>(move, scale) {
            { screenTransform(move(initialState, targetState), scale) }
        }
    AnimatedContent(
        targetState = target,
        modifier = modifier,
        transitionSpec = transitionSpec,
        label = "screens",
    ) { shown ->
        val leaving = transition.targetState == EnterExitState.PostExit
        // The picture is kept only for a move that actually slides, classified from the leaving
        // screen (shown) to the new one (target). For a cut, or with animators off, the departing
        // screen vanishes at once.
        OnStageOrPictured(leaving, pictured = leaving && !screenMoveIsInstant(move(shown, target), scale)) {
            content(shown)
        }
    }
}

/**
 * Composes and draws [content] while it is on stage, recording each frame into a graphics layer.
 * Once [leaving], the content is dropped and only the recorded picture is drawn, and only while
 * [pictured] and the window is not secure.
 */
@Composable
private fun OnStageOrPictured(
    leaving: Boolean,
    pictured: Boolean,
    content: @Composable () -> Unit,
) {
    val layer = rememberGraphicsLayer()
    // Whether the window is secure is read once each time [leaving] changes, not per frame.
    val view = LocalView.current
    // This is keyed on leaving, so window flags are read only when the content starts leaving.
    // While it is on stage, the value is false and the view is not touched.
    val secured = remember(leaving) { leaving && windowIsSecure(view) }
    // A secure window does not show the recorded picture of the leaving content.
    val picturedNow = pictured && !secured
    // Tests can find the departing screen only while its picture is actually shown.
    val tagged = if (leaving && picturedNow) Modifier.testTag(SCREEN_LEAVING) else Modifier
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .then(tagged)
                .drawWithContent {
                    // The layer is re-recorded only while on stage. Once leaving, it keeps the
                    // last frame drawn before the exit began.
                    if (!leaving) {
                        // Recorded every frame, so the last picture is at hand once the content leaves.
                        layer.record { this@drawWithContent.drawContent() }
                        drawLayer(layer)
                    } else if (picturedNow) {
                        // When leaving without a picture, for a cut or a secure window, nothing is
                        // drawn and the slot is blank.
                        drawLayer(layer)
                    }
                },
    ) {
        // The leaving content is dropped from composition right away, disposing its state and
        // effects. Only the recorded picture can stand in for it.
        if (!leaving) {
            content()
        }
    }
}

/**
 * Whether FLAG_SECURE is set on the window of the root view or on the window of the activity that
 * hosts the view.
 */
private fun windowIsSecure(view: View): Boolean {
    // Flags count as 0 when the root's params are not WindowManager.LayoutParams.
    val rootFlags = (view.rootView.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0
    val activityFlags = activity(view.context)?.window?.attributes?.flags ?: 0
    // Infix and binds tighter than !=, so this masks FLAG_SECURE out of the combined flags before
    // comparing with zero.
    return (rootFlags or activityFlags) and WindowManager.LayoutParams.FLAG_SECURE != 0
}

/** The Activity a context ultimately wraps, if any. */
private fun activity(context: Context): Activity? =
    when (context) {
        is Activity -> context
        is ContextWrapper -> activity(context.baseContext)
        else -> null
    }

/** When provided, overrides the animator scale read from the system setting. */
val LocalAnimatorScale: ProvidableCompositionLocal<Float?> = compositionLocalOf { null }

/**
 * The current animator duration scale, read from the global setting and kept up to date while
 * composed, so a change made while the app is open is seen by the next transition.
 */
@Composable
fun rememberAnimatorScale(): Float {
    val context = LocalContext.current
    val resolver = context.contentResolver
    val scale = remember(resolver) { mutableFloatStateOf(animatorScaleOf(resolver)) }
    DisposableEffect(resolver) {
        val observer =
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    scale.floatValue = animatorScaleOf(resolver)
                }
            }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // Re-read once registered, so a change made before registering is not missed.
        scale.floatValue = animatorScaleOf(resolver)
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    // A provided LocalAnimatorScale wins, though the setting is still observed underneath.
    return LocalAnimatorScale.current ?: scale.floatValue
}

/** The animator scale per the setting; 1.0 when it has never been written. */
private fun animatorScaleOf(resolver: ContentResolver): Float =
    Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)

/** The one duration a move animates over, and 0 when animators are disabled outright. */
fun screenMoveMillis(scale: Float): Int = if (scale == 0f) 0 else SCREEN_MOVE_MILLIS
