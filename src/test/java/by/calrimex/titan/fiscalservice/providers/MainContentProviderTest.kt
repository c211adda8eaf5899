package by.calrimex.titan.fiscalservice.providers

import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A query as the cash-register app makes it, through the provider that the manifest declares.
 */
@RunWith(RobolectricTestRunner::class)
class MainContentProviderTest {

    private fun query(selection: String): Pair<Int, String> {
        val cursor = RuntimeEnvironment.getApplication().contentResolver
            .query(Uri.parse("content://by.calrimex.titan.fiscalservice"), null, selection, null, null)!!
        cursor.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            return Pair(it.getInt(0), it.getString(1))
        }
    }

    @Test
    fun withNoTokenPluggedInEveryCommandAnswersTheUsbCheck() {
        assertEquals(Pair(Response.ERROR_RESPONSE, "СКО не подключен"), query("""{"cmd": "fiscal_service_info"}"""))
    }
}
