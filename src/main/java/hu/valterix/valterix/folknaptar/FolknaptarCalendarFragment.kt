/*
 * Shows a Caldroid month calendar above a list of events and reloads the list for a single day
 * whenever the fragment becomes visible (today) or a date is selected. Selecting a date or
 * changing month repaints alternating week stripes through colorizeCalendarLines, and the selected
 * day is then marked in the primary color. refreshEventsList clears the events adapter shared on
 * ValterixMain.valterixMain and starts a download; this class only clears that adapter and never
 * fills it. The host activity must implement OnFragmentInteractionListener, and
 * ValterixMain.valterixMain must be set before the view is created or events load.
 */
package hu.valterix.valterix.folknaptar

import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.AdapterView
import android.widget.CalendarView
import android.widget.ListView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidListener
import hu.valterix.valterix.FRAnalyticsApplication
import hu.valterix.valterix.R
import hu.valterix.valterix.helpers.Iso8601
import hu.valterix.valterix.helpers.ui.DetachSafeCaldroidFragment
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.network.HTTPMethod
import hu.valterix.valterix.network.HTTPSRequestData
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class FolknaptarCalendarFragment : Fragment(), CalendarView.OnDateChangeListener, AdapterView.OnItemClickListener {
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    /**
     * Each time the fragment becomes visible it loads events from today to today. Every caller
     * passes a zero-based month to Iso8601.fromIntegers, as Calendar and CalendarView supply it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            val cal = Calendar.getInstance()
            val todayFormatted: String = Iso8601.fromIntegers(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            refreshEventsList(todayFormatted, todayFormatted)
        }
    }

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.folknaptar_calendar_fragment, container, false)
        // A new calendar is created for every view; the field keeps it for the listener and for
        // colorizeCalendarLines.
        caldroidFragment = DetachSafeCaldroidFragment()
        val args = Bundle()
        val today: Calendar = Calendar.getInstance()
        // Caldroid's month argument is one-based, so the zero-based Calendar month gets +1; March
        // is 2 in Calendar and 3 here.
        args.putInt(CaldroidFragment.MONTH, today.get(Calendar.MONTH) + 1)
        args.putInt(CaldroidFragment.YEAR, today.get(Calendar.YEAR))
        args.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false)
        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true)
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY)
        val uiMode = getResources().getConfiguration().uiMode

        // Only the night bits of uiMode are compared, so other mode flags do not affect the theme
        // choice.
        if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.CaldroidDefaultDark)
        } else {
            args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.CaldroidDefaultLight)
        }
        caldroidFragment!!.setArguments(args)
        // For a current year Y, these steps give 31 December of Y+1 as the last selectable date.
        val maxDate = Calendar.getInstance()
        maxDate.add(Calendar.YEAR, 1)
        maxDate[Calendar.MONTH] = Calendar.DECEMBER
        maxDate[Calendar.DAY_OF_MONTH] = 31
        caldroidFragment!!.setMaxDate(maxDate.time)
        val minDate = Calendar.getInstance()
        // Kotlin's indexed set calls Calendar.set(year, month, date, hourOfDay, minute), so the
        // minimum falls at 00:00 on the code's fixed day. Seconds and milliseconds keep the
        // current time's values.
        minDate[2002, Calendar.JANUARY, 1, 0] = 0
        caldroidFragment!!.setMinDate(minDate.time)
        val listener: CaldroidListener = object : CaldroidListener() {
            override fun onSelectDate(date: Date, view: android.view.View) {
                val cal = Calendar.getInstance()
                cal.setTime(date)
                // Stripes for the selected date's month are repainted first, so that the primary
                // color set next wins for the selected day; refreshView then redraws.
                colorizeCalendarLines(caldroidFragment!!, cal[Calendar.YEAR], cal[Calendar.MONTH])
                val primaryColor: ColorDrawable = ColorDrawable(getResources().getColor(R.color.colorPrimary))
                caldroidFragment!!.setBackgroundDrawableForDate(primaryColor, date)
                caldroidFragment!!.refreshView()
                val selectedDate: String = Iso8601.fromIntegers(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))
                refreshEventsList(selectedDate, selectedDate)
            }

            override fun onLongClickDate(date: Date, view: android.view.View) {
            }

            override fun onChangeMonth(m: Int, y: Int) {
                // Caldroid reports a one-based month, while colorizeCalendarLines expects
                // Calendar's zero-based month.
                colorizeCalendarLines(caldroidFragment!!, y, m - 1)
            }

            override fun onCaldroidViewCreated() {
            }
        }
        caldroidFragment!!.setCaldroidListener(listener)
        // The calendar is nested through the child fragment manager into the container from this
        // fragment's own layout.
        val t = getChildFragmentManager().beginTransaction()
        t.add(R.id.calendar_fragment_container, caldroidFragment!!)
        t.commit()
        val eventsListView = view.findViewById<ListView>(R.id.folknaptarCalendarEventsListView)
        // The adapter is kept on ValterixMain, created once and reused by every new view.
        if (ValterixMain.valterixMain!!.calendarEventsAdapter == null) {
            ValterixMain.valterixMain!!.calendarEventsAdapter = FolknaptarListItemsArrayAdapter(ValterixMain.valterixMain, ArrayList())
        }
        eventsListView.setAdapter(ValterixMain.valterixMain!!.calendarEventsAdapter)
        eventsListView.setOnItemClickListener(this)
        return view
    }

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        // Attaching to a host that lacks the listener interface fails at once, not later.
        if (context !is OnFragmentInteractionListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Assigned in onCreateView; the listener and the callers of colorizeCalendarLines dereference
     * it with !!, so it must be set before any calendar callback runs.
     */
    var caldroidFragment: CaldroidFragment? = null
    /**
     * CalendarView supplies a zero-based month, which is passed through unchanged.
     */
    override fun onSelectedDayChange(calendarView: CalendarView, year: Int, month: Int, day: Int) {
        val selectedDate: String = Iso8601.fromIntegers(year, month, day)
        refreshEventsList(selectedDate, selectedDate)
    }

    /**
     * from and to are the ISO date strings used as the bounds of the between filter. For a single
     * day D, both are D and the query becomes filter[between]=D:D. Old results are cleared before
     * the request starts, so the list stays empty until the response refills the adapter.
     */
    fun refreshEventsList(from: String?, to: String?) {
        if (ValterixMain.valterixMain!!.calendarEventsAdapter == null) {
            ValterixMain.valterixMain!!.calendarEventsAdapter = FolknaptarListItemsArrayAdapter(ValterixMain.valterixMain, ArrayList())
        } else {
            ValterixMain.valterixMain!!.calendarEventsAdapter!!.clear()
        }

        val urlStr = "https://backend.app.example/v2/events/details" +
                "?filter[history]=true" +
                "&filter[between]=" + from + ":" + to
        val data = HTTPSRequestData()
        data.requestType = HTTPSRequestData.RequestType.RT_CALENDAR_EVENTS_DOWNLOAD
        data.url = urlStr
        data.method = HTTPMethod.GET
        ValterixMain.valterixMain!!.StartDownload(data)
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: android.view.View, i: Int, l: Long) {
        // The position indexes the shared adapter, which must still hold the list shown when the
        // item was tapped.
        ValterixMain.valterixMain!!.onFolknaptarListItemClick(ValterixMain.valterixMain!!.calendarEventsAdapter!!.getItem(i))
    }

    override fun onResume() {
        super.onResume()
        val application: android.app.Application? = requireActivity().getApplication()
        val tracker: Tracker? = (application as FRAnalyticsApplication).getDefaultTracker()
        // Log tags are limited to 23 characters
        Log.i(TAG.substring(0, 23), "Setting screen name: FolknaptarCalendarFragment")
        // The screen name sent to analytics is TAG with the prefix Image~.
        tracker!!.setScreenName("Image~" + TAG)
        tracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    companion object {
        const val TAG: String = "FolknaptarCalendarFragment"

        /**
         * month is zero-based. This method paints three striped weeks starting at the Monday on or
         * before the month's first week, then marks today if it falls in that month.
         */
        fun colorizeCalendarLines(cf: CaldroidFragment, year: Int, month: Int) {
            val stripeDrawable: Drawable? = ResourcesCompat.getDrawable(ValterixMain.valterixMain!!.resources, R.color.colorMpTextBgStripe, null)
            val cal = Calendar.getInstance()
            cal[Calendar.YEAR] = year
            cal[Calendar.MONTH] = month
            // Moves into the month's first week. The loop below then steps back at most six days
            // to a Monday, which may fall in the previous month.
            cal[Calendar.WEEK_OF_MONTH] = 1
            cal.setFirstDayOfWeek(Calendar.MONDAY)
            var dayOfWeek: Int = cal[Calendar.DAY_OF_WEEK]
            while (dayOfWeek != Calendar.MONDAY) {
                cal.add(Calendar.DATE, -1)
                dayOfWeek = cal[Calendar.DAY_OF_WEEK]
            }
            // Stripe every other week, three weeks in total
            val dates: MutableMap<Date, Drawable?> = HashMap()
            // The 21 striped dates go to Caldroid in one call, after the loop.
            for (week in 0..2) {
                for (day in 0..6) {
                    val date: Date = cal.getTime()
                    dates[date] = stripeDrawable
                    cal.add(Calendar.DATE, 1)
                }
                // Skips one week. Painted days fall at offsets 0–6, 14–20 and 28–34 from the start
                // Monday.
                cal.add(Calendar.DATE, 7)
            }
            cf.setBackgroundDrawableForDates(dates)

            /* Mai dátum */run {
                // The loop has moved cal forward by five weeks, so year and month are reset before
                // comparing with today.
                cal[Calendar.YEAR] = year
                cal[Calendar.MONTH] = month
                val today = Calendar.getInstance()
                val cal_year = cal[Calendar.YEAR]
                val cal_month = cal[Calendar.MONTH]
                val today_year = today[Calendar.YEAR]
                val today_month = today[Calendar.MONTH]
                if (cal_year == today_year && cal_month == today_month) {
                    // Today's color is set after the stripes, so it replaces a stripe on today's
                    // date; it is applied only while the current month is shown.
                    cf.setBackgroundDrawableForDate(ResourcesCompat.getDrawable(ValterixMain.valterixMain!!.resources, R.color.colorApricotRust, null), today.getTime())
                }
            }
        }
    }
}
