/*
 * Keeps screens on an observable stack whose last element is the current screen.
 */
package app.beacon.ui

import androidx.compose.runtime.mutableStateListOf

// ナビゲーション。
/** 画面スタックで戻る動線を実装する。 */
class Nav {
    val stack = mutableStateListOf<Screen>()

    fun go(s: Screen) = stack.add(s)

    /**
     * The stack must not be empty, or removeAt(-1) throws. The same holds for replace.
     */
    fun back(): Screen = stack.removeAt(stack.lastIndex)

    /** 末尾に積まれた ReportStep の画面をすべて外す。 */
    fun closeReport() {
        // Stops at the first other screen or an empty stack.
        while (stack.lastOrNull() is ReportStep) back()
    }

    /** 今の画面を次へ置き換える。 */
    fun replace(s: Screen) {
        stack.removeAt(stack.lastIndex)
        stack.add(s)
    }
}
