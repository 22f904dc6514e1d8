/*
 * Checks how three request paths turn answers and failures into results: a GsonRequest built on
 * Volley types, the Retrofit 1 error handler in Backend, and CoroutineBackend.execute. Each test
 * feeds hand-built responses or exceptions straight into the handling code instead of making
 * network calls. It then checks whether the result is the parsed body, an ApiErrorResponse, an
 * exception carrying a message, or the original error passed through unchanged. setUp points the
 * backend at the local server before any singleton is built.
 */
package com.elvetec.happywe.backend

import org.robolectric.RuntimeEnvironment
import com.android.volley.NetworkResponse
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.elvetec.happywe.TestSupport
import com.elvetec.happywe.backend.models.ApiErrorResponse
import com.elvetec.happywe.backend.models.ApiLoginResponse
import com.elvetec.happywe.exception.ApiErrorException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit.RetrofitError
import retrofit.client.Header
import retrofit.client.Response
import retrofit.converter.GsonConverter
import retrofit.mime.TypedByteArray
import retrofit2.HttpException
import java.io.IOException

/** How each of the app's three ways to the server turns answers and failures into results. */
@RunWith(RobolectricTestRunner::class)
class BackendErrorsTest {
    /**
     * The Robolectric application context, passed to each backend entry point that needs one.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // the backend singletons are built here: on the stand-in, as for every other test
        TestSupport.backend()
    }

    @Test
    fun gsonRequestParsesTheBodyAndRoutesErrorsByTheirShape() {
        var parsed: ApiLoginResponse? = null
        var apiError: ApiErrorResponse? = null
        var volleyError: VolleyError? = null
        // The three callbacks record what came out: a parsed body, an error in the API's JSON
        // shape, or a raw Volley error.
        val request = GsonRequest(ApiCall.TOKEN_TEST, ApiLoginResponse::class.java,
            { parsed = it }, { apiError = it }, { volleyError = it })

        // The body uses single quotes and bare keys, so the test relies on lenient parsing.
        // parseNetworkResponse and deliverResponse are called directly, so nothing is queued.
        request.deliverResponse(request.parseNetworkResponse(NetworkResponse("{token:'t1',user:{id:5}}".toByteArray())).result)
        assertEquals("t1", parsed!!.token)

        // an error body without a code takes the HTTP status, which FragMore reads as "logged out"
        request.deliverError(ServerError(NetworkResponse(401, "{errors:[{message:'Log in'}]}".toByteArray(), false, 0, emptyList())))
        assertEquals(401, apiError!!.code)
        assertEquals("Log in", apiError!!.errors[0].message)

        // An HTML body cannot be read as an API error, so it reaches the Volley error callback
        // with its HTTP status kept.
        request.deliverError(ServerError(NetworkResponse(502, "<html>bad gateway</html>".toByteArray(), false, 0, emptyList())))
        assertEquals(502, volleyError!!.networkResponse.statusCode)
    }

    @Test
    fun retrofitErrorsBecomeTheServersMessageOrTheNetworkMessage() {
        // Called only so the Backend singleton exists before its error handler is used; the
        // returned instance is not needed.
        Backend.getInstance(context)
        val handler = Backend.CustomErrorHandler()
        // Builds a 422 HTTP error whose body Gson converts to ApiErrorResponse when asked; the URL
        // u is arbitrary.
        fun httpError(body: String) = RetrofitError.httpError("u", Response("u", 422, "", emptyList<Header>(),
            TypedByteArray("application/json", body.toByteArray())), GsonConverter(com.google.gson.Gson()), ApiErrorResponse::class.java)

        assertEquals("Taken", handler.handleError(httpError("{errors:[{message:'Taken'}]}")).message)
        val noErrors = httpError("{errors:[]}")
        // An empty error list gives no message to use, so the handler returns the very same
        // RetrofitError, which assertSame checks by identity.
        assertSame(noErrors, handler.handleError(noErrors))
        val gatewayPage = httpError("<html>Bad gateway</html>")
        // A body that is not JSON likewise leaves the original error as it is.
        assertSame(gatewayPage, handler.handleError(gatewayPage))
        // A network failure, an IOException with no HTTP response, is replaced by an error
        // carrying a fixed connection message.
        assertEquals("No connection to the server",
            handler.handleError(RetrofitError.networkError("u", IOException("down"))).message)
    }

    @Test
    fun coroutineCallsTurnFailuresIntoApiErrors() = runBlocking {
        // Runs execute with a block that only throws e and returns whatever escapes. The
        // AssertionError from fail is caught by the same catch, so a missing exception comes back
        // as that AssertionError, and the assertions below then fail on it.
        fun failWith(e: Exception): Throwable = try {
            runBlocking { CoroutineBackend.execute<Unit>(context) { throw e } }
            fail("no exception"); e
        } catch (t: Throwable) { t }

        val network = failWith(IOException("down"))
        // The exact class is compared rather than tested with instanceof, so a subclass of
        // ApiErrorException would not pass.
        assertEquals(ApiErrorException::class.java, network.javaClass)
        assertEquals("No connection to the server", network.message)
        // Wraps a retrofit2 error Response with status 422 and the given body, from which execute
        // reads the API's message.
        fun http(body: String) = HttpException(retrofit2.Response.error<Unit>(422, body.toResponseBody()))
        assertEquals("Taken", failWith(http("{errors:[{message:'Taken'}]}")).message)
        val plain = http("{}")
        // A body without an errors field gives no message, so execute rethrows the original
        // HttpException unchanged.
        assertSame(plain, failWith(plain))
    }
}
