/*
 * Shows two equal-width metric cards side by side, one for CPU temperature and one for memory use.
 * Each card shows dashes until a system summary exists.
 */
package cloud.norretec.picar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OverviewMetricsRow(
    private val system: SystemSummary?
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                Modifier.weight(1f)
            ) {
                // A null summary and a null temperature both show dashes. Otherwise the reading
                // goes through round with argument 1 before the °C suffix is added.
                MetricCard(
                    "CPU temperature",
                    system?.cpuTemperatureCelsius?.let { "${round(it, 1)}°C" } ?: "--",
                    "Thermal sensor"
                )
            }
            Box(
                Modifier.weight(1f)
            ) {
                MetricCard("Memory", system?.let { "${it.memoryUsedPercent}%" } ?: "--", "Used")
            }
        }
    }
}
