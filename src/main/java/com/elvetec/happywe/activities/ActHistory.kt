/*
 * Shows the user's scores as a line chart for a week, a month or a user-picked date range, loaded
 * from the backend. The spinner sets a mode, and changeMode snaps startDate and endDate to that
 * period's bounds. getHistoryFromServer then rebuilds the chart and x labels and launches a
 * coroutine that fetches the history and plots the user's nodes. X values count whole days from
 * statBegin. nodeDates maps each plotted x back to its node's day timestamp, so tapping a point
 * opens ActTimeline for that day. Custom ranges arrive from ActPickDate through the datePicker
 * result callback.
 */
package com.elvetec.happywe.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.elvetec.happywe.AppPreferences
import com.elvetec.happywe.backend.CoroutineBackend
import com.elvetec.happywe.backend.models.ApiHistory.HistoryNode
import com.elvetec.happywe.helper.Dialogs
import com.elvetec.happywe.utils.CustomLineChart
import com.elvetec.happywe.utils.Utils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import nl.talvarix.happywe.R

import org.achartengine.GraphicalView
import org.achartengine.chart.PointStyle
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.model.XYSeries
import org.achartengine.renderer.XYMultipleSeriesRenderer
import org.achartengine.renderer.XYSeriesRenderer
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat

class ActHistory : MyActionBarActivity() {

	private lateinit var preferences: AppPreferences
	private var density = 1f
	/**
	 * Fixed origin for the x axis: labels, plotted points, range and nodeDates keys are all day
	 * counts from this date, so they line up with each other.
	 */
	private lateinit var statBegin: DateTime
	private lateinit var chart: LinearLayout
	private var chartView: GraphicalView? = null

	private lateinit var startDate: DateTime
	private lateinit var endDate: DateTime
	/**
	 * Keys are integer x values of plotted points and values are node.day in epoch seconds.
	 * plotPoints clears it only when called with clickable set to true.
	 */
	private val nodeDates = SparseArray<Long>()
	private lateinit var renderer: XYMultipleSeriesRenderer
	private lateinit var currentRenderer: XYSeriesRenderer
	private lateinit var dataset: XYMultipleSeriesDataset
	private lateinit var currentSeries: XYSeries
	private lateinit var emptyView: View
	private lateinit var currentDate: TextView
	private lateinit var next: Button
	private lateinit var prev: Button
	private lateinit var smilies: View
	private lateinit var modeSelector: Spinner
	private lateinit var moreIndicatorLeft: View
	private lateinit var selectDates: Button
	private var mode = Mode.Month
	private var isFirstTime = true
	/**
	 * The fetch currently in flight, kept so the next request can cancel it.
	 */
	private var historyJob: Job? = null
	private lateinit var utils: Utils

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.act_history)

		preferences = AppPreferences(this)
		utils = Utils(this)

		chart = findViewById(R.id.chart)
		smilies = findViewById(R.id.smilies)
		emptyView = findViewById(R.id.empty_view)
		currentDate = findViewById(R.id.current_date)
		next = findViewById(R.id.next)
		selectDates = findViewById(R.id.select)
		prev = findViewById(R.id.prev)
		moreIndicatorLeft = findViewById(R.id.more_indicator_left)
		modeSelector = findViewById(R.id.period_selector)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		title = getString(R.string.title_history)
		utils.trackView("History")

		density = resources.displayMetrics.density

		statBegin = DateTime().withDate(2012, 1, 1)
		val now = DateTime()
		// Joda weeks run Monday to Sunday, so the first range is the current week from Monday
		// 00:00 to Sunday 23:59:59.
		startDate = now.withTimeAtStartOfDay().dayOfWeek().withMinimumValue()
		endDate = now.withTime(23, 59, 59, 0).dayOfWeek().withMaximumValue()

		// Spinner positions map to modes through the companion constants. Week and Month fetch at
		// once, while Custom waits for the date picker's result before fetching.
		modeSelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
				when (position) {
					POSITION_MODE_WEEK -> {
						changeMode(Mode.Week)
						getHistoryFromServer()
					}
					POSITION_MODE_MONTH -> {
						changeMode(Mode.Month)
						getHistoryFromServer()
					}
					POSITION_MODE_CUSTOM -> {
						changeMode(Mode.Custom)
						datePicker.launch(Intent(this@ActHistory, ActPickDate::class.java))
					}
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}
		prev.setOnClickListener { previousPeriod() }
		next.setOnClickListener { nextPeriod() }
		selectDates.setOnClickListener { datePicker.launch(Intent(this, ActPickDate::class.java)) }
		// Position 0 is the week mode, whose listener branch sets the button texts and fetches.
		modeSelector.setSelection(POSITION_MODE_WEEK)
	}

	/**
	 * The new endDate is derived from the snapped startDate, not from the old endDate, so the
	 * range is rebuilt around the period that contains startDate. For example, a start on
	 * Wednesday 12 March becomes 1 to 31 March 23:59:59 in Month mode. Custom leaves both dates
	 * alone; datePicker sets them before calling this.
	 */
	private fun changeMode(newMode: Mode) {
		mode = newMode
		when (mode) {
			Mode.Week -> {
				startDate = startDate.dayOfWeek().withMinimumValue()
				endDate = startDate.dayOfWeek().withMaximumValue().withTime(23, 59, 59, 0)
				prev.setText(R.string.act_history_prev_week)
				next.setText(R.string.act_history_next_week)
				selectDates.visibility = View.GONE
			}
			Mode.Month -> {
				startDate = startDate.dayOfMonth().withMinimumValue()
				endDate = startDate.dayOfMonth().withMaximumValue().withTime(23, 59, 59, 0)
				prev.setText(R.string.act_history_prev_month)
				next.setText(R.string.act_history_next_month)
				selectDates.visibility = View.GONE
			}
			Mode.Custom -> {
				selectDates.visibility = View.VISIBLE
			}
		}
	}

	/**
	 * Start and end are shifted and snapped separately. Snapping the end to its own month's last
	 * day keeps it correct when lengths differ: 31 March minus one month clamps to 28 February,
	 * which is already the maximum. In Custom mode this only refetches.
	 */
	private fun previousPeriod() {
		when (mode) {
			Mode.Week -> {
				startDate = startDate.minusWeeks(1).dayOfWeek().withMinimumValue()
				endDate = endDate.minusWeeks(1).dayOfWeek().withMaximumValue()
			}
			Mode.Month -> {
				startDate = startDate.minusMonths(1).dayOfMonth().withMinimumValue()
				endDate = endDate.minusMonths(1).dayOfMonth().withMaximumValue()
			}
			else -> {
			}
		}
		getHistoryFromServer()
	}

	private fun nextPeriod() {
		when (mode) {
			Mode.Week -> {
				startDate = startDate.plusWeeks(1).dayOfWeek().withMinimumValue()
				endDate = endDate.plusWeeks(1).dayOfWeek().withMaximumValue()
			}
			Mode.Month -> {
				startDate = startDate.plusMonths(1).dayOfMonth().withMinimumValue()
				endDate = endDate.plusMonths(1).dayOfMonth().withMaximumValue()
			}
			else -> {
			}
		}
		getHistoryFromServer()
	}

	/**
	 * Control state, the date label, the chart and the x labels are all rebuilt synchronously, and
	 * only the points arrive asynchronously. The next button is hidden once endDate lies in the
	 * future, so paging cannot move past the current period.
	 */
	private fun getHistoryFromServer() {
		smilies.visibility = View.GONE
		if (mode == Mode.Month || mode == Mode.Week) {
			prev.visibility = View.VISIBLE
			next.visibility = if (endDate.isAfterNow) View.GONE else View.VISIBLE
			moreIndicatorLeft.visibility = View.GONE
		} else {
			prev.visibility = View.GONE
			next.visibility = View.GONE
		}
		val formatter = DateTimeFormat.forPattern(getString(R.string.date_dd_MMMM))
		currentDate.text = "${formatter.print(startDate)} - ${formatter.print(endDate)}"
		setupChart()
		setupXLabels()
		// Only the latest period's answer may reach the chart built above.
		historyJob?.cancel()
		historyJob = lifecycleScope.launch {
			try {
				// The backend takes the range as epoch seconds.
				val response = CoroutineBackend.execute(this@ActHistory) {
					CoroutineBackend.getInstance(this@ActHistory).getHistory(startDate.millis / 1000, endDate.millis / 1000)
				}
				// groups is only checked for emptiness here; only user nodes are ever plotted.
				if ((response.user == null || response.user.isEmpty()) &&
					(response.groups == null || response.groups.isEmpty())) {
					emptyView.visibility = View.VISIBLE
					return@launch
				}
				if (response.user != null && response.user.isNotEmpty()) {
					smilies.visibility = View.VISIBLE
					emptyView.visibility = View.GONE
					setupMyDataSerie()
					plotPoints(response.user, true)
				}
				chartView?.repaint()
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				utils.showToast(e.message ?: getString(R.string.error_message))
			}
		}
	}

	/**
	 * Each label sits at the day count of the following day but shows the current day's date,
	 * which is the same offset plotPoints uses, so labels fall under their points. Week mode
	 * labels every day; other modes label every fourth day (indx 0, 4, 8…). A 31-day month
	 * therefore gets 8 labels.
	 */
	private fun setupXLabels() {
		val dateFormat = SimpleDateFormat(getString(R.string.dd_MM), Locale.getDefault())
		var date = DateTime(startDate)
		var indx = 0
		while (date.isBefore(endDate)) {
			date = date.plusDays(1)
			if (mode == Mode.Week || indx % 4 == 0) {
				renderer.addTextLabel(
					Days.daysBetween(statBegin, date).days.toDouble(),
					dateFormat.format(date.minusDays(1).toDate())
				)
			}
			indx++
		}
	}

	/**
	 * Walks the range one day at a time and plots at most one node per day, at the same day-count
	 * x as setupXLabels. It also records the node's day in nodeDates for click lookup.
	 */
	private fun plotPoints(nodes: List<HistoryNode>, clickable: Boolean) {
		if (clickable) nodeDates.clear()
		var date = DateTime(startDate)
		while (date.isBefore(endDate)) {
			val node = findHistoryNode(date, nodes)
			date = date.plusDays(1)
			if (node != null) {
				val index = Days.daysBetween(statBegin, date).days.toDouble()
				currentSeries.add(index, node.score.toDouble())
				nodeDates.put(index.toInt(), node.day)
			}
		}
	}

	/**
	 * Each day is matched against the half-open window [midnight, next midnight) in seconds. The
	 * first matching node wins and later nodes for the same day are ignored. The scan is linear
	 * for every day.
	 */
	private fun findHistoryNode(date: DateTime, nodes: List<HistoryNode>): HistoryNode? {
		val start = date.millis / 1000
		val end = date.plusDays(1).millis / 1000
		for (node in nodes) {
			if (node.day in start until end) {
				return node
			}
		}
		return null
	}

	/**
	 * A new dataset, renderer and GraphicalView are built on every fetch, so series and labels
	 * from the previous period never carry over. A tap resolves the point's x through nodeDates
	 * and opens the timeline for the 24 hours starting at that node's day.
	 */
	private fun setupChart() {
		if (chart.childCount != 0) {
			chart.removeAllViews()
		}
		dataset = XYMultipleSeriesDataset()
		renderer = XYMultipleSeriesRenderer()
		setupRenderer()
		val lineChart = CustomLineChart(dataset, renderer)
		val graphicalView = GraphicalView(this, lineChart)
		renderer.isClickEnabled = true
		// Touch tolerance around points of 20 dp, in pixels.
		renderer.selectableBuffer = (20 * density).toInt()
		renderer.setPanEnabled(false)
		graphicalView.setOnClickListener {
			val current = graphicalView.currentSeriesAndPoint
			if (current != null) {
				val time = nodeDates[current.xValue.toInt()]
				if (time != null) {
					val intent = Intent(this@ActHistory, ActTimeline::class.java)
						.putExtra(ActTimeline.EXTRA_USER_ID, preferences.userId().get())
						.putExtra(ActTimeline.EXTRA_USER_NAME, preferences.name().get())
						.putExtra(ActTimeline.EXTRA_START, time)
						.putExtra(ActTimeline.EXTRA_END, time + DAY_IN_SECONDS)
					startActivity(intent)
				}
			}
		}
		chartView = graphicalView
		chart.addView(graphicalView, LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT
		))
	}

	/**
	 * Runs only when user nodes exist and after setupChart, so the series attaches to the current
	 * dataset. It must run before plotPoints, which adds to currentSeries.
	 */
	private fun setupMyDataSerie() {
		currentSeries = XYSeries(getString(R.string.mijn_geluk))
		dataset.addSeries(currentSeries)
		currentRenderer = XYSeriesRenderer().apply{
			pointStyle = PointStyle.CIRCLE
			color = getColor(R.color.pink)
			lineWidth = density
			pointStrokeWidth = 2f
			isFillPoints = true
			isDisplayChartValues = false
		}
		renderer.addSeriesRenderer(currentRenderer)
		chartView?.repaint()
	}

	private fun setupRenderer() {
		val titleTextSize = (15 * density).toInt()
		val labelsTextSize = (12 * density).toInt()
		val horizontalSpacing = (50 * density).toInt()
		renderer.apply {
			isApplyBackgroundColor = true
			// Alpha 0 makes the chart background and margins transparent.
			setBackgroundColor(Color.argb(0, 1, 1, 1))
			setMarginsColor(Color.argb(0, 1, 1, 1))
			axisTitleTextSize = 16 * density
			chartTitleTextSize = 20 * density
			legendTextSize = titleTextSize.toFloat()
			this.labelsTextSize = labelsTextSize.toFloat()
			margins = intArrayOf(horizontalSpacing, (70 * density).toInt(), horizontalSpacing, (25 * density).toInt())
			setZoomButtonsVisible(false)
			pointSize = 5 * density
			isZoomEnabled = false
			setPanEnabled(true, false)
			setZoomEnabled(false, false)
			setShowAxes(false)
			setShowGridX(true)
			setShowGridY(true)
			setXLabelsAngle(-45f)
			setXLabelsAlign(Paint.Align.RIGHT)
			setXLabelsColor(Color.BLACK)
			setGridColor(Color.parseColor("#BBBBBB"))
			yLabels = 5
			yLabelsVerticalPadding = 2000f
			// Zero numeric x labels leaves only the text labels added in setupXLabels.
			xLabels = 0
		}
		// The x range runs from the start's day count + 1 to the end's day count + 0.5, since
		// endDays reduces to daysBetween(statBegin, endDate) + 0.5. With counts 100 and 106 the
		// range is 101 to 106.5. The y range is fixed at 1 to 5.
		val startDays = Days.daysBetween(statBegin, startDate).days + 1.0
		val daysBetweenTwoDays = Days.daysBetween(statBegin, endDate).days.toDouble()
		val numDays = daysBetweenTwoDays - startDays
		val endDays = 0.5 + numDays + startDays
		renderer.setRange(doubleArrayOf(startDays, endDays, 1.0, 5.0))
	}

	/**
	 * Refetches whenever the screen returns, including after the timeline or the date picker
	 * closes.
	 */
	override fun onResume() {
		super.onResume()
		getHistoryFromServer()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			finish()
			return true
		}
		if (item.itemId == R.id.action_info) {
			Dialogs.createSimple(this, getString(R.string.history_info_dialog)).show()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.act_history, menu)
		return true
	}

	/**
	 * Registered as a property initializer so it exists before the activity starts, as the
	 * Activity Result API requires. The extras are epoch seconds, and 0 counts as missing. The
	 * range is widened to start of day through 23:59:59.
	 */
	private val datePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
		if (result.resultCode == Activity.RESULT_OK) {
			result.data?.let { intent ->
				val startTime = intent.getLongExtra(ActPickDate.EXTRA_START, 0)
				val endTime = intent.getLongExtra(ActPickDate.EXTRA_END, 0)
				if (startTime != 0L && endTime != 0L) {
					startDate = DateTime(startTime * 1000).withTimeAtStartOfDay()
					endDate = DateTime(endTime * 1000).withTime(23, 59, 59, 0)
					changeMode(Mode.Custom)
					getHistoryFromServer()
				}
			}
		}
	}

	private enum class Mode {
		Month,
		Week,
		Custom // By user input
	}

	companion object {
		/**
		 * 86400 seconds; it sets the end of the window passed to ActTimeline.
		 */
		private const val DAY_IN_SECONDS: Long = 60 * 60 * 24
		private const val POSITION_MODE_WEEK = 0
		private const val POSITION_MODE_MONTH = 1
		private const val POSITION_MODE_CUSTOM = 2
		const val REQUEST_CODE = 100
	}
}
