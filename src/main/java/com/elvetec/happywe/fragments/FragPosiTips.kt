/*
 * Shows positive tips in a list: either the single tip passed in under ARG_TIP or the full set
 * fetched from the backend. The tip argument is read in onCreate, the list and adapter are built
 * in onViewCreated, and onResume fills the adapter. Because the fill happens in onResume, the load
 * repeats each time the fragment resumes.
 */
package com.elvetec.happywe.fragments

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.elvetec.happywe.adapters.PosiTipArrayAdapter
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.backend.models.ApiPosiTip
import com.elvetec.happywe.utils.Utils

import java.util.ArrayList
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import nl.talvarix.happywe.R

class FragPosiTips : Fragment(R.layout.frag_list) {
    private lateinit var adapter: PosiTipArrayAdapter
    private lateinit var emptyView: TextView
    private var tip: ApiPosiTip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments?.getSerializable(ARG_TIP, ApiPosiTip::class.java)
        else
            arguments?.getSerializable(ARG_TIP) as? ApiPosiTip
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(R.id.empty_view)

        adapter = PosiTipArrayAdapter(requireContext(), ArrayList())

        val list: ListView = view.findViewById(android.R.id.list)
        list.divider = null
        list.dividerHeight = 0
        list.adapter = adapter

        emptyView.setText(R.string.loading_)
        Utils(requireContext()).trackView("Quotes")
    }

    override fun onResume() {
        super.onResume()

        // The view lifecycle scope cancels the load when the view is destroyed, so fillList never
        // touches a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            // A tip passed as argument is shown on its own, without loading
            tip?.let {
                fillList(listOf(it))
                return@launch
            }

            try {
                val posiTips = CoroutineBackend.execute(requireContext()) {
                    CoroutineBackend.getInstance(requireContext()).getPosiTips()
                }
                fillList(posiTips)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to load tips", e)
            }
        }
    }

    /**
     * An empty result keeps the empty view visible but swaps its loading text for the no-tips
     * message, while any tips hide it.
     */
    private fun fillList(tips: List<ApiPosiTip>) {
        adapter.setData(tips)

        if (tips.isEmpty())
            emptyView.setText(R.string.frag_posi_tips_empty)
        else
            emptyView.visibility = View.GONE
    }

    companion object {
        private const val TAG = "FragPosiTips"
        private const val ARG_TIP = "tip"
    }
}
