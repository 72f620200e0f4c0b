package cloud.norretec.picar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

val Accent = Color(0xFF4FC3F7)
val Text = Color(0xFFECEFF1)
val Raised = Color(0xFF1E262E)
val Muted = Color(0xFF90A4AE)

fun round(value: Double, digits: Int): String = String.format(Locale.US, "%.${digits}f", value)

@Composable
fun MetricCard(title: String, value: String, subtitle: String, accent: Color = Text) {
    Column(Modifier.fillMaxWidth().background(Raised, RoundedCornerShape(12.dp)).padding(16.dp)) {
        Text(title, color = Muted, fontSize = 13.sp)
        Text(value, color = accent, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = Muted, fontSize = 12.sp)
    }
}
