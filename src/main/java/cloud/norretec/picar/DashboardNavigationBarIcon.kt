package cloud.norretec.picar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Overview, Car, Controls, in DashboardNavigationBar's order
@Composable
fun DashboardNavigationBarIcon(index: Int) {
    Icon(listOf(Icons.Filled.Home, Icons.Filled.Info, Icons.Filled.PlayArrow)[index], contentDescription = null)
}

@Composable
fun DashboardNavigationBarLabel(title: String) {
    Text(title)
}
