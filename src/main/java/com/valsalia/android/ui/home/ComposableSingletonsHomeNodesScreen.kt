/*
 * Holds fixed pieces of screen content as composable lambdas. Each lambda is created once, when
 * the object is first used, and every caller then shares the same instance. Each field wraps one
 * text-only call in composableLambdaInstance, passing its own integer key and false for tracking.
 * Callers pass a field in as a content slot. Fields typed with RowScope or LazyItemScope fit
 * row-shaped slots or lazy-list items and ignore their receiver; the remaining fields take no
 * receiver.
 */
package com.valsalia.android.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import com.valsalia.android.ui.brand.BackLabel

/**
 * Because this is an object, the instances are built on first access and then reused, so
 * recomposition does not allocate new lambdas for these static texts.
 */
internal object `ComposableSingletons$HomeNodesScreenKt` {
  /**
   * Wraps the shared BackLabel with a fixed text. The RowScope receiver is discarded, so this fits
   * any row-content slot.
   */
  internal val `lambda$814259940`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      814259940, 
      
      false) @Composable { _: RowScope -> BackLabel("Back") } as @Composable (RowScope.() -> Unit)

  /**
   * Every key in this object differs from all the others. Any new field needs a key that does not
   * clash with the existing ones.
   */
  internal val `lambda$-861652038`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
      -861652038, 
      
      false) @Composable { _: LazyItemScope -> Footnote("A home node is a computer in somebody's home. It does not answer calls from outside, so you and it find each other through a relay and punch a path towards each other.") } as @Composable (LazyItemScope.() -> Unit)

  internal val `lambda$1477168345`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
      1477168345, 
      
      false) @Composable { _: LazyItemScope -> SectionHeader("From your account") } as @Composable (LazyItemScope.() -> Unit)

  /**
   * Footnote under the account group. It points the user to the main list for connecting, rather
   * than acting from this list.
   */
  internal val `lambda$-189920766`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
      -189920766, 
      
      false) @Composable { _: LazyItemScope -> Footnote("Shared with you by their owners. To connect, pick one in the main list.") } as @Composable (LazyItemScope.() -> Unit)

  internal val `lambda$-1011219124`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
      -1011219124, 
      
      false) @Composable { _: LazyItemScope -> SectionHeader("Added on this device") } as @Composable (LazyItemScope.() -> Unit)

  /**
   * Contains only the text. Whether it appears, for example for an empty local group, is decided
   * by the list that places this item.
   */
  internal val `lambda$-478978568`: @Composable (LazyItemScope.() -> Unit) = composableLambdaInstance(
      -478978568, 
      
      false) @Composable { _: LazyItemScope -> Footnote("Nothing added on this device yet.") } as @Composable (LazyItemScope.() -> Unit)

  internal val `lambda$150906379`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      150906379, 
      
      false) @Composable { _: RowScope -> Text(text = "Add") } as @Composable (RowScope.() -> Unit)

  /**
   * Same content as the other Cancel fields, but a separate instance with its own key. Changing
   * one of them leaves the other two untouched.
   */
  internal val `lambda$-278751927`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -278751927, 
      
      false) @Composable { _: RowScope -> Text(text = "Cancel") } as @Composable (RowScope.() -> Unit)

  /**
   * Has no receiver, so it fits plain slots such as a dialog title rather than row content.
   */
  internal val `lambda$-153596188`: @Composable () -> Unit = composableLambdaInstance(
      -153596188, 
      
      false) @Composable { Text(text = "Add a home node") } as @Composable () -> Unit

  /**
   * Shows a fixed scheme-prefixed text ending in an ellipsis. The caller chooses where it appears.
   */
  internal val `lambda$-959011468`: @Composable () -> Unit = composableLambdaInstance(
      -959011468, 
      
      false) @Composable { Text(text = "zr://…") } as @Composable () -> Unit

  internal val `lambda$-1666745955`: @Composable () -> Unit = composableLambdaInstance(
      -1666745955, 
      
      false) @Composable { Text(text = "Name") } as @Composable () -> Unit

  internal val `lambda$2123336311`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      2123336311, 
      
      false) @Composable { _: RowScope -> Text(text = "Save") } as @Composable (RowScope.() -> Unit)

  internal val `lambda$-572481927`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -572481927, 
      
      false) @Composable { _: RowScope -> Text(text = "Cancel") } as @Composable (RowScope.() -> Unit)

  internal val `lambda$1308605694`: @Composable () -> Unit = composableLambdaInstance(
      1308605694, 
      
      false) @Composable { Text(text = "Rename") } as @Composable () -> Unit

  internal val `lambda$-688620434`: @Composable () -> Unit = composableLambdaInstance(
      -688620434, 
      
      false) @Composable { Text(text = "Name") } as @Composable () -> Unit

  internal val `lambda$-1371095432`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -1371095432, 
      
      false) @Composable { _: RowScope -> Text(text = "Forget") } as @Composable (RowScope.() -> Unit)

  internal val `lambda$228053626`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      228053626, 
      
      false) @Composable { _: RowScope -> Text(text = "Cancel") } as @Composable (RowScope.() -> Unit)

  internal val `lambda$2109141247`: @Composable () -> Unit = composableLambdaInstance(
      2109141247, 
      
      false) @Composable { Text(text = "Forget this node?") } as @Composable () -> Unit

  internal val `lambda$370536714`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      370536714, 
      
      false) @Composable { _: RowScope -> Text(text = "OK") } as @Composable (RowScope.() -> Unit)

  internal val `lambda$-459376074`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -459376074, 
      
      false) @Composable { _: RowScope -> Text(text = "Enter password") } as @Composable (RowScope.() -> Unit)

  /**
   * Sets fontSize to 13.sp, smaller than the default Text size used by the other fields. This
   * matches the Forget field below, which uses the same size.
   */
  internal val `lambda$-131598478`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -131598478, 
      
      false) @Composable { _: RowScope -> Text(text = "Rename", fontSize = 13.sp) } as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1308122405`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
      -1308122405, 
      
      false) @Composable { _: RowScope -> Text(text = "Forget", fontSize = 13.sp) } as @Composable (RowScope.() -> Unit)
}
