/*
 * Shows a paged list of quotes and loads more as the user scrolls to the bottom. Tapping a quote
 * opens it on its own screen. Three fields share the paging state: isLoading blocks overlapping
 * loads, atLastPage stops paging after an empty page, and currentPage decides whether results
 * replace or extend the list. onViewCreated requests page 1 and onResume resets to page 1 and
 * requests again, which the isLoading guard drops while the first load is running. onPause cancels
 * the running load and the queued requests tagged with this class.
 */
package com.elvetec.happywe.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.elvetec.happywe.MyApplication
import com.elvetec.happywe.activities.ActQuote
import com.elvetec.happywe.adapters.GenericBaseAdapter
import com.elvetec.happywe.adapters.QuoteArrayAdapter
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.models.ApiQuote
import com.elvetec.happywe.utils.Utils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nl.talvarix.happywe.R

class FragQuotes : PagerFragment(), GenericBaseAdapter.OnItemClickListener<ApiQuote> {
    private var adapter: QuoteArrayAdapter? = null
    private var loadJob: Job? = null
    private var emptyView: TextView? = null
    /**
     * Set before the coroutine starts and cleared in its finally block, so failed or cancelled
     * loads also release it.
     */
    private var isLoading: Boolean = false
    /**
     * Becomes true once a page comes back empty and stays so until onResume resets it.
     */
    private var atLastPage = false
    /**
     * Counts from 1.
     */
    var currentPage: Int = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Utils(requireContext()).trackView("Quotes")

        this.emptyView = view.findViewById(R.id.empty_view)
        this.adapter = QuoteArrayAdapter(requireContext(), ArrayList(), this)
        val listView: ListView = view.findViewById(android.R.id.list)

        listView.divider = null
        listView.dividerHeight = 0

        listView.adapter = adapter
        // The ListView shows this view only while the adapter has no rows, and it starts out
        // showing the loading text.
        listView.emptyView = this.emptyView
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The next page loads once the last row is on screen; lastInScreen != 0 waits for
                // the first layout.
                val lastInScreen = firstVisibleItem + visibleItemCount
                // For example, with first visible 10, 5 visible and a total of 15, the sum 15
                // equals the total, so the next page is requested.
                if (!isLoading && !atLastPage && lastInScreen != 0 && lastInScreen == totalItemCount) {
                    currentPage++
                    getPage()
                }
            }
        })
        this.emptyView?.setText(R.string.loading_)

        getPage()
    }

    private fun getPage() {
        if (isLoading || atLastPage) return

        // Without a view lifecycle the method returns before isLoading is set, so no load starts
        // once the view is gone.
        val owner = viewLifecycleOwnerLiveData.value ?: return
        isLoading = true
        // Launched in the view's scope, so the load is also cancelled when the view is destroyed.
        loadJob = owner.lifecycleScope.launch {
            try {
                val quotes = CoroutineBackend.execute(requireContext()) {
                    CoroutineBackend.getInstance(requireContext()).getQuotes(currentPage)
                }
                fillList(quotes)
                // An empty page ends paging; on page 1 it also leaves the empty message showing.
                atLastPage = quotes.isEmpty()
            } catch (error: CancellationException) {
                // Let cancellation propagate
                throw error
            } catch (error: Exception) {
                // Any other failure is logged and its message (or a generic one) goes into the
                // empty view, which is visible only while the list has no rows.
                Log.w(TAG, "Unable to load quotes", error)
                emptyView?.text = error.message ?: getString(R.string.error_message)
            } finally {
                isLoading = false
            }
        }
    }

    private fun fillList(items: List<ApiQuote>) {
        val adapter = this.adapter ?: return
        // Page 1 replaces the contents, so the reload from onResume does not duplicate rows.
        if (currentPage == 1) {
            adapter.setData(items)
        } else {
            adapter.addData(items)
        }

        if (items.isEmpty()) {
            emptyView?.setText(R.string.frag_quotes_empty_self)
        } else {
            emptyView?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning to the screen restarts paging from the first page.
        currentPage = 1
        atLastPage = false
        getPage()
    }

    override fun onPause() {
        // Cancelling runs the job's finally block, which clears isLoading so the next onResume can
        // load again.
        loadJob?.cancel()
        MyApplication.requestQueue.cancelAll(FragQuotes::class.java)
        super.onPause()
    }

    override fun onClick(item: ApiQuote) {
        // Passes the tapped quote to the activity as an intent extra.
        startActivity(Intent(requireContext(), ActQuote::class.java).putExtra(ActQuote.EXTRA_QUOTE, item))
    }

    companion object {
        private const val TAG = "FragQuotes"
    }
}
