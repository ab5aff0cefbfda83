package br.com.sybenor.agent

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActiveScreenTest {
    @get:Rule val stub = StubServerRule()

    private lateinit var token: String
    private lateinit var activity: MainActivity

    @Before
    fun linkedWithWizardDone() {
        token = stub.linkAgent(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun linkedAgentShowsOperatorTokenStatusAndVersion() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.activeContainer).visibility)
        assertEquals(activity.getString(R.string.operator_label, "Celular Maria"), text(R.id.tvApelidoAtivo))
        assertEquals("Token: ${token.take(6)}...${token.takeLast(4)}", text(R.id.tvTokenMascarado))
        // No location permission granted yet.
        assertEquals(activity.getString(R.string.status_no_permission), text(R.id.tvStatusConexao))
        assertEquals(activity.getString(R.string.version_footer, "1.0", 1L), text(R.id.tvVersaoResumo))
    }

    @Test
    fun reconfigureOpensTheActivationScreenWithTheCurrentCode() {
        activity.findViewById<Button>(R.id.btnReconfigurar).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.configContainer).visibility)
        assertEquals("123456", text(R.id.etCodigoAtivacao))
        assertTrue(activity.findViewById<Button>(R.id.btnAtivarAgent).isEnabled)
    }
}
