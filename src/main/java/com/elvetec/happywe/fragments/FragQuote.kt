/*
 * Shows one quote passed in through the fragment arguments and lets the user share it as an image.
 * newInstance stores the quote as a Serializable, onCreate reads it back, and onViewCreated binds
 * it to this fragment's layout through the list row's view holder. The same method adds a share
 * item to the host activity's menu. shareQuote draws the card into a bitmap, writes it as a PNG
 * into the cache directory, and hands it to a chooser through a FileProvider content URI.
 */
package com.elvetec.happywe.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.elvetec.happywe.adapters.QuoteArrayAdapter
import com.elvetec.happywe.models.ApiQuote
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import nl.talvarix.happywe.R

class FragQuote : Fragment(R.layout.frag_quote) {
    companion object {
        private const val ARG_QUOTE = "quote"

        /**
         * The quote travels in the arguments bundle, which the framework restores when it
         * recreates the fragment, so it survives recreation.
         */
        fun newInstance(quote: ApiQuote): FragQuote {
            return FragQuote().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_QUOTE, quote)
                }
            }
        }
    }

    private var quote: ApiQuote? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Yields null when there are no arguments or the stored value is not an ApiQuote, and
        // onViewCreated then skips binding.
        quote = arguments?.serializable<ApiQuote>(ARG_QUOTE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        quote?.let {
            // Reuses the list row holder over this fragment's root view.
            QuoteArrayAdapter.ViewHolder(view, null).apply {
                bind(it)
                hideArrow()
                showLogo()
            }
        }

        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.frag_quote, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    // Returning true consumes the share item, while false leaves other items to
                    // other handlers.
                    R.id.action_share -> {
                        shareQuote(view)
                        true
                    }
                    else -> false
                }
            }

        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun shareQuote(view: View) {
        val card = view.findViewById<View>(R.id.card)

        // Nothing to render before the card has been laid out
        if (card.width == 0 || card.height == 0) return

        // Sized to the card's laid-out pixels and using RGB_565 at 2 bytes per pixel, so a
        // 1000x600 card takes about 1.2 MB.
        val bitmap = Bitmap.createBitmap(card.width, card.height, Bitmap.Config.RGB_565)
        card.draw(Canvas(bitmap))

        // A fixed name means each share overwrites the previous image instead of adding files to
        // the cache.
        val imagePath = File(requireContext().cacheDir, "happywe-daily-quote.png")
        // use closes the stream even if compress throws, and PNG is lossless, so the quality value
        // of 100 is ignored.
        FileOutputStream(imagePath).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        // The authority has to match a FileProvider declared for this package, and the file must
        // lie under one of its configured paths, otherwise getUriForFile throws.
        val contentUri = FileProvider.getUriForFile(
            requireContext(),
            requireContext().packageName + ".fileprovider",
            imagePath
        )

        // The read grant lets the receiving app open the content URI without access to this app's
        // files.
        val shareIntent = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, contentUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.quote_delen)))
    }
}

// Reads a Serializable of type T, using the typed API where available
private inline fun <reified T : Serializable> Bundle?.serializable(key: String): T? =
    when {
        this == null -> null
        // On API 33 and later the typed overload checks the class, while older versions cast with
        // as?, giving null instead of throwing on a mismatch.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> getSerializable(key, T::class.java)
        else -> @Suppress("DEPRECATION") getSerializable(key) as? T
    }
