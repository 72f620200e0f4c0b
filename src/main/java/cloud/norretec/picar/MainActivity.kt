package cloud.norretec.picar

import android.Manifest
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

class MainActivity : ComponentActivity() {
    private lateinit var repository: CompanionRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = CompanionRepository(applicationContext)
        val permissions = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
            Manifest.permission.BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
        )
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.all { it }) {
                repository.connect()
                repository.startLocation()
            }
        }.launch(permissions.toTypedArray())
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Accent, onSurface = Text, surfaceContainer = Raised)) {
                Dashboard(repository)
            }
        }
    }

    override fun onDestroy() {
        repository.stopLocation()
        repository.stop()
        super.onDestroy()
    }
}
