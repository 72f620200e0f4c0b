/*
 * Renders one card that shows whether a system summary has arrived, plus the time of the latest
 * snapshot.
 */
package cloud.norretec.picar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OverviewPiStatusItem(
    private val system: SystemSummary?,
    private val snapshot: Snapshot?
) {
    @Composable
    fun LazyItemScope.Content() {
        // The subtitle keeps up to eight characters after the first 'T'. A timestamp without a 'T'
        // is kept whole and then cut to eight characters.
        MetricCard(
            title = "Pi status",
            value = if (system != null) "Healthy" else "Waiting",
            subtitle = "Last snapshot " + (snapshot?.collectedAt?.substringAfter('T')?.take(8) ?: "--"),
            accent = Accent
        )
    }
}
