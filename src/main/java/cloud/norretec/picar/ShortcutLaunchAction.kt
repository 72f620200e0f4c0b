/*
 * Binds a shortcut to a launch callback as a no-argument function that calls launch(shortcut).
 */
package cloud.norretec.picar

internal class ShortcutLaunchAction(
    private val launch: (Shortcut) -> Unit,
    private val shortcut: Shortcut
) : () -> Unit {
    override fun invoke() {
        launch(shortcut)
    }
}
