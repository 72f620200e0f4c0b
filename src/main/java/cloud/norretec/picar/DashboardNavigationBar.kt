/*
 * Draws three navigation items that share one integer state for the selected tab. Tapping an item
 * writes its list index into that state, and every item reads the same state to decide whether it
 * is highlighted.
 */
package cloud.norretec.picar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class DashboardNavigationBar(
    private val tab: MutableIntState
) {
    @Composable
    fun RowScope.Content() {
        // Each title's position in this list is its tab number, so reordering the titles changes
        // which tab value each item selects.
        listOf(
            "Overview",
            "Car",
            "Controls"
        ).forEachIndexed { index, title ->
            NavigationBarItem(
                selected = tab.intValue == index,
                onClick = { tab.intValue = index },
                icon = { DashboardNavigationBarIcon(index) },
                label = { DashboardNavigationBarLabel(title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Accent,
                    selectedTextColor = Text,
                    indicatorColor = Raised,
                    unselectedIconColor = Muted,
                    unselectedTextColor = Muted
                )
            )
        }
    }
}
