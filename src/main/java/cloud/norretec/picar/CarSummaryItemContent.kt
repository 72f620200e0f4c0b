/*
 * Shows a car summary as two metric cards side by side, average moving speed and all-time peak
 * speed, with "--" shown whenever the summary or that speed is null.
 */
package cloud.norretec.picar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CarSummaryItemContent(car: CarSummary?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both boxes use weight 1f, so the two cards split the row's width evenly after the 12 dp
        // gap.
        Box(Modifier.weight(1f)) {
            MetricCard("Average", car?.averageMovingSpeedKph?.let { "${round(it, 1)} km/h" } ?: "--", "Moving speed")
        }
        Box(Modifier.weight(1f)) {
            MetricCard("Peak", car?.peakSpeedKph?.let { "${round(it, 0)} km/h" } ?: "--", "All time")
        }
    }
}
