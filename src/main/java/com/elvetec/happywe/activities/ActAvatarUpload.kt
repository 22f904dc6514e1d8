/*
 * Lets the user pick or take a new avatar picture, shrinks it into a JPEG in the cache directory
 * and uploads it. onCreate shows any stored avatar URL, and the button starts the ImageHelper
 * chooser. onActivityResult hands the picker and camera results back to ImageHelper, which answers
 * through onImagesChosen or onError. onImagesChosen checks the file, decodes it at a reduced size,
 * writes a temporary JPEG, previews it and passes it to uploadAvatar. uploadAvatar posts the file
 * in lifecycleScope, stores the returned URL in preferences and deletes the temporary file
 * whatever the outcome.
 */
package com.elvetec.happywe.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.helper.ImageHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.kbeanie.multipicker.api.entity.ChosenImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import nl.talvarix.happywe.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ActAvatarUpload : AppCompatActivity(), ImageHelper.ImageHelperListener {

  private lateinit var avatar: SimpleDraweeView
  lateinit var preferences: AppPreferences
  private lateinit var imageHelper: ImageHelper

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.act_avatar_upload)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    avatar = findViewById(R.id.avatar)

    preferences = AppPreferences(this)
    imageHelper = ImageHelper(this, this)

    // When no URL is stored, the view keeps the image its layout gives it.
    val url = preferences.avatarFullUrl().getOr("")!!
    if (url.isNotEmpty()) {
      avatar.setImageURI(url)
    }

    findViewById<View>(R.id.button).setOnClickListener { imageHelper.startImageChooser() }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      // Up navigation returns RESULT_CANCELED to the caller; this activity never sets any other
      // result.
      setResult(RESULT_CANCELED)
      finish()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Code 3111 goes to the pick handler and 4222 to the capture handler; any other request code
    // is ignored here.
    when (requestCode) {
      3111 -> {
        imageHelper.onPickImageResult(resultCode, data)
      }
      4222 -> {
        imageHelper.onCaptureImageResult(resultCode, data)
      }
    }
  }

  override fun onError(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
  }

  override fun onImagesChosen(images: List<ChosenImage>?) {
    // Keeps the first successful image only if its path is not blank and names a non-empty regular
    // file; a null list or no match ends in the error toast.
    val chosen = images
      ?.firstOrNull { it.isSuccess }
      ?.originalPath
      ?.takeIf { it.isNotBlank() }
      ?.let { File(it) }
      ?.takeIf { it.isFile && it.length() > 0 }

    if (chosen == null) {
      onError(getString(R.string.error_message))
      return
    }

    // With inJustDecodeBounds only the dimensions are read and no pixels are allocated; sizes of
    // zero or less mean the file could not be decoded as an image.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(chosen.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      onError(getString(R.string.error_message))
      return
    }

    // Halve the decoded size until both sides fit within the limit
    var sampleSize = 1
    // Example: for a 4000x3000 photo, sample size 1 gives 4000 and 2 gives 2000, both over 1200,
    // while 4 gives 1000x750, so the image decodes at a quarter of each side.
    val maxDimension = 1200
    while (bounds.outWidth / sampleSize > maxDimension || bounds.outHeight / sampleSize > maxDimension) {
      sampleSize *= 2
    }

    val bitmap = BitmapFactory.Options()
      .apply {
        inSampleSize = sampleSize
        // RGB_565 takes two bytes per pixel and has no alpha channel, which the JPEG output does
        // not keep anyway.
        inPreferredConfig = Bitmap.Config.RGB_565
      }
      .let { BitmapFactory.decodeFile(chosen.absolutePath, it) }

    if (bitmap == null) {
      onError(getString(R.string.error_message))
      return
    }

    try {
      val scaledAvatar = File.createTempFile("avatar-", ".jpg", cacheDir)
      // compress returns false when the bitmap can't be written; use closes the stream before the
      // file length is checked.
      val compressed = FileOutputStream(scaledAvatar).use { output ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output)
      }
      if (!compressed || scaledAvatar.length() == 0L) {
        scaledAvatar.delete()
        onError(getString(R.string.error_message))
        return
      }

      avatar.setImageURI(Uri.fromFile(scaledAvatar))
      uploadAvatar(scaledAvatar)
    } catch (e: IOException) {
      onError(getString(R.string.error_message))
    } finally {
      // The upload reads only the file, so the bitmap is recycled on every path, the early return
      // included.
      bitmap.recycle()
    }
  }

  private fun uploadAvatar(file: File) {
    lifecycleScope.launch {
      try {
        // The image goes in a form field named "image", uses the temporary file's name and has the
        // image/jpeg media type.
        val part = MultipartBody.Part.createFormData(
          "image",
          file.name,
          RequestBody.create("image/jpeg".toMediaTypeOrNull(), file)
        )
        val response = CoroutineBackend.execute(this@ActAvatarUpload) {
          CoroutineBackend.getInstance(this@ActAvatarUpload).uploadAvatar(part)
        }
        val fullUrl = response.fullUrl
        if (!fullUrl.isNullOrEmpty()) {
          // The server may return the upload path segment twice
          val cachedAvatarUrl = fullUrl.replace("/upload/upload/", "/upload/")
          preferences.avatarFullUrl().put(cachedAvatarUrl)
          Toast.makeText(this@ActAvatarUpload, R.string.profile_picture_updated, Toast.LENGTH_SHORT).show()
        } else {
          onError(getString(R.string.error_message))
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        onError(e.message ?: getString(R.string.error_message))
      } finally {
        // The temporary JPEG is removed after success, failure or cancellation alike.
        file.delete()
      }
    }
  }

}
