/*
 * Holds two fixed composable lambdas showing Japanese text: a delete-message confirmation prompt
 * and a "back" label.
 */
package app.beacon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOfficialPostScreensKt {

	val deleteMessageText: @Composable () -> Unit = {
			Text("このメッセージを消しますか？")
		}
	/**
	 * The RowScope receiver lets this lambda fill Row-scoped content slots, such as a button's
	 * content.
	 */
	val backTextButton:
			@Composable
			RowScope.() -> Unit =
		{
				Text("戻る")
		}
}
