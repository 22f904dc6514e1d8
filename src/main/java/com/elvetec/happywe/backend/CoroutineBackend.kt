package com.elvetec.happywe.backend

import android.content.Context

import com.elvetec.happywe.MyApplication
import com.elvetec.happywe.backend.models.ApiErrorResponse
import com.elvetec.happywe.exception.ApiErrorException
import com.google.gson.GsonBuilder

import java.io.IOException
import java.util.Locale

import nl.talvarix.happywe.R

import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Factory and executor for the coroutine-based Retrofit API.
 *
 * Returns a lazily created [CoroutineApi] and provides an [execute] wrapper
 * that turns network failures and server error responses into [ApiErrorException]s.
 */
object CoroutineBackend {
  /**
   * Built once and shared, so later calls return this instance whatever context they pass.
   */
  @Volatile
  private var api: CoroutineApi? = null
  private val gson = GsonBuilder().create()

  @Synchronized
  fun getInstance(context: Context): CoroutineApi {
    api?.let { return it }

    val applicationContext = context.applicationContext
    // Seeds Backend.token from the stored session, which the interceptor below reads.
    Backend.getInstance(applicationContext)

    val client = OkHttpClient.Builder()
      .addInterceptor { chain ->
        val requestBuilder = chain.request().newBuilder()
        // Read on every request, so a token set or cleared after the client is built still
        // applies; a null or empty token sends no SessionToken header.
        val securityToken = Backend.token
        if (securityToken != null && securityToken.isNotEmpty()) {
          requestBuilder.addHeader("SessionToken", securityToken)
        }
        requestBuilder.addHeader("Platform", "Android")
        requestBuilder.addHeader("AppVersion", MyApplication.versionName)
        requestBuilder.addHeader("Language", Locale.getDefault().language)
        chain.proceed(requestBuilder.build())
      }
      .build()

    // The base URL is fixed when the instance is first built.
    val retrofit = Retrofit.Builder()
      .baseUrl(ApiCall.getBaseUrl())
      .client(client)
      .addConverterFactory(GsonConverterFactory.create(gson))
      .build()

    val instance = retrofit.create(CoroutineApi::class.java)
    api = instance
    return instance
  }

  /**
   * Executes a Retrofit call. Network failures become an [ApiErrorException]
   * with a generic message; an HTTP error whose body holds error messages
   * becomes an [ApiErrorException] for that body, otherwise the
   * [retrofit2.HttpException] is rethrown.
   */
  suspend fun <T> execute(context: Context, request: suspend () -> T): T {
    // CancellationException is neither an IOException nor an HttpException, so coroutine
    // cancellation passes through unchanged.
    return try {
      request()
    } catch (e: IOException) {
      // Covers connection failures and timeouts; the cause is dropped and only the localized
      // message is kept.
      throw ApiErrorException(context.getString(R.string.network_error_message))
    } catch (e: HttpException) {
      // A response body can be read only once, so it is kept as a string.
      val errorBodyString = e.response()?.errorBody()?.string()
      val errorResponse = errorBodyString?.let {
        // Unparseable JSON yields null here, so the original HttpException is rethrown instead of
        // a parse error.
        runCatching { gson.fromJson(it, ApiErrorResponse::class.java) }.getOrNull()
      }
      if (errorResponse != null && !errorResponse.errors.isNullOrEmpty()) {
        throw ApiErrorException(errorResponse)
      }
      throw e
    }
  }
}
