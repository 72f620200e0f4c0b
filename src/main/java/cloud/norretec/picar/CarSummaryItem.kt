/*
 * Draws a lazy-list item row with two equal-width metric cards for a possibly null car summary,
 * showing "--" where data is absent.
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

class CarSummaryItem(private val car: CarSummary?) {

    /**
     * As a LazyItemScope extension, this can only be invoked inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Falls back to "--" when either the car or its rangeKm is null.
            Box(Modifier.weight(1f)) { MetricCard("Range", car?.rangeKm?.let { "${round(it, 0)} km" } ?: "--", "OEM estimate") }
            // Only a null car gives "--"; trackedDistanceKm is rounded to one place.
            Box(Modifier.weight(1f)) { MetricCard("Distance", car?.let { "${round(it.trackedDistanceKm, 1)} km" } ?: "--", "Tracked") }
        }
    }
}
