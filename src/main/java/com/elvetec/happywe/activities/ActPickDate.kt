/*
 * Lets the user pick a date range on a calendar and returns it to the calling activity as a
 * result. onCreate puts the picker in range mode and relabels the submit button as dates are
 * tapped, so the label says which end to pick next. The button calls submitSelection, which acts
 * only once two or more dates are selected. It then converts the first and last into UTC seconds
 * and finishes with RESULT_OK under EXTRA_START and EXTRA_END.
 */
package com.elvetec.happywe.activities

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.elvetec.happywe.MyConstants
import com.elvetec.happywe.utils.Utils
import com.squareup.timessquare.CalendarPickerView
import java.util.Calendar
import java.util.Date
import nl.talvarix.happywe.R

class ActPickDate : Activity() {

	private lateinit var picker: CalendarPickerView
	private lateinit var buttonSubmit: Button

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.act_pickdate)

		val view = findViewById<View>(R.id.wrapper)
		buttonSubmit = findViewById(R.id.button_submit)
		picker = findViewById(R.id.picker)

		Utils(this).trackView("Period")
		// A null or non-transition background fails the is check, so the fade is simply skipped.
		view.background.also { background ->
			if (background is TransitionDrawable) {
				background.startTransition(MyConstants.ANIMATION_FAST)
			}
		}

		val lastYear = Calendar.getInstance().also {
			it.add(Calendar.YEAR, -1)
		}
		val nextDay = Calendar.getInstance().also {
			it.add(Calendar.DAY_OF_YEAR, 1)
		}
		picker.apply {
			// The range runs from one year ago to tomorrow; the library treats the upper bound as
			// exclusive, so today is the last day that can be picked.
			init(lastYear.time, nextDay.time).inMode(CalendarPickerView.SelectionMode.RANGE)
			// Scrolls to the last month row, so the newest month is shown first.
			setSelection(count - 1)
			setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
				override fun onDateSelected(date: Date) {
					// One date means an end is still needed, while two or more mean a full range
					// is set.
					when (selectedDates.size) {
						0 -> buttonSubmit.setText(R.string.pickdate_pick_start)
						1 -> {
							Utils(this@ActPickDate).showToast(R.string.pickdate_pick_end)
							buttonSubmit.setText(R.string.pickdate_pick_end)
						}
						else -> buttonSubmit.setText(R.string.pickdate_get_history)
					}
				}

				override fun onDateUnselected(date: Date) {
				}
			})
		}

		buttonSubmit.setOnClickListener { submitSelection() }

	}

	private fun submitSelection() {
		val dates = picker.selectedDates
		if (dates.size < 2) {
			return
		}
		// get dates as timestamps in seconds in UTC
		val dateStart = Calendar.getInstance().also { it.time = dates.first() }
		val dateEnd = Calendar.getInstance().also { it.time = dates.last() }

		val intent = Intent().apply {
			putExtra(EXTRA_START, Utils.getUTCTimeInSeconds(dateStart))
			putExtra(EXTRA_END, Utils.getUTCTimeInSeconds(dateEnd))
		}
		setResult(RESULT_OK, intent)
		finish()
	}

	companion object {
		const val EXTRA_START = "start"
		const val EXTRA_END = "eind"
	}
}
