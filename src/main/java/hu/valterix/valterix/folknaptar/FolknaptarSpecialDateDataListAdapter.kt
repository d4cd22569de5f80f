/*
 * Builds one editable row for an FRTimeDetail and binds every widget in it straight to that item,
 * so edits change the item in place. The time spinners write hour and minute into the start and
 * end Calendars. The title and note fields save when they lose focus. A switch shows or hides a
 * location sub-layout, whose five fields fill an FRLocationDetail that is created on the first
 * non-empty value. That detail is dropped again once all five fields are cleared. The item is
 * stored as the tag of the header's parent layout, so code holding the row view can get it back.
 */
package hu.valterix.valterix.folknaptar

import android.content.Context
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FRLocationDetail
import hu.valterix.valterix.data.FRTimeDetail
import hu.valterix.valterix.helpers.FRUtils
import hu.valterix.valterix.helpers.Iso8601
import hu.valterix.valterix.helpers.ui.TimePickerSpinner
import java.util.Calendar

/**
 * Holds only companion functions and keeps no state of its own. All state lives in the
 * FRTimeDetail passed in.
 */
class FolknaptarSpecialDateDataListAdapter {
    companion object {
        /**
         * Inflates with a null root, so the XML layout params of the row's root are not applied
         * until a parent adds it. If the header view is missing, the row is returned with nothing
         * bound.
         */
        public fun getView(c: Context, item: FRTimeDetail): View {
            val tdLayout: View = LayoutInflater.from(c).inflate(
                R.layout.add_event_special_data_item_layout, null, false)

            val dateHeaderView: TextView? = tdLayout.findViewById(R.id.ae_sd_item_header_tv)
            if (dateHeaderView != null) {
                // save time detail to time detail layout
                (dateHeaderView.getParent() as LinearLayout).setTag(item)

                val startDate: Calendar? = item.startDate
                if (startDate != null) {
                    // Calendar.MONTH counts from 0, so January, read as 0, is passed as 1. The
                    // header stays at its layout text when startDate is null.
                    dateHeaderView.setText(Iso8601.fromIntegers(startDate.get(Calendar.YEAR),
                        startDate.get(Calendar.MONTH) + 1, startDate.get(Calendar.DAY_OF_MONTH)))
                }

                val startSpinner: TimePickerSpinner? = tdLayout.findViewById(
                    R.id.start_time_spinner)
                if (startSpinner != null) {
                    // An existing time is shown as is. With no time, only the hint shows.
                    val startTime: Pair<Int, Int>? = item.getStartTimeHourMin()
                    if (startTime != null) {
                        startSpinner.setTime(startTime.first, startTime.second)
                    } else {
                        val startTimeHint: String = c.getString(R.string.startTime)
                        startSpinner.setHint(startTimeHint)
                    }
                    // startDate must be non-null by the time a time is picked, and it is changed
                    // in place. Setting hasStartTime marks the picked time as part of the value.
                    startSpinner.setOnTimeSetListener { hour: Int, minute: Int ->
                        item.startDate!!.set(Calendar.HOUR_OF_DAY, hour)
                        item.startDate!!.set(Calendar.MINUTE, minute)
                        item.hasStartTime = true
                    }
                }
                val endSpinner: TimePickerSpinner? = tdLayout.findViewById(R.id.end_time_spinner)
                if (endSpinner != null) {
                    val endTime: Pair<Int, Int>? = item.getEndTimeHourMin()
                    if (endTime != null) {
                        endSpinner.setTime(endTime.first, endTime.second)
                    } else {
                        val endTimeHint: String = c.getString(R.string.endTime)
                        endSpinner.setHint(endTimeHint)
                    }
                    // Same pattern for endDate; a day without an end yet gets one on its start day.
                    endSpinner.setOnTimeSetListener { hour: Int, minute: Int ->
                        if (item.endDate == null) item.endDate = item.startDate!!.clone() as Calendar
                        // The clone keeps start and end as separate Calendars, so setting the end
                        // time never moves the start. For example, with a start at 10:00, picking
                        // 12:30 gives an end on the same day at 12:30.
                        item.endDate!!.set(Calendar.HOUR_OF_DAY, hour)
                        item.endDate!!.set(Calendar.MINUTE, minute)
                        item.hasEndTime = true
                    }
                }

                // The title is saved only when focus leaves and the text is non-empty. If "A" was
                // saved and the field is then cleared, alt_title stays "A".
                val title: EditText = tdLayout.findViewById(R.id.et_ae_title)!!
                title.setOnFocusChangeListener(object : OnFocusChangeListener {
                    override fun onFocusChange(focusV: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val et: EditText = focusV as EditText
                            val text: Editable = et.getText()
                            if (text.length > 0) {
                                item.alt_title = text.toString()
                            }
                        }
                    }
                })

                // This follows the same rule as the title: an empty field never clears a note that
                // was saved before.
                val occasionNoteEt: EditText = tdLayout.findViewById(R.id.et_ae_occasion_note)!!
                occasionNoteEt.setOnFocusChangeListener(object : OnFocusChangeListener {
                    override fun onFocusChange(focusV: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val et: EditText = focusV as EditText
                            val text: Editable = et.getText()
                            if (text.length > 0) {
                                item.note = text.toString()
                            }
                        }
                    }
                })

                // individual location

                val individualLocationLayout: LinearLayout? = tdLayout.findViewById(
                    R.id.ae_sd_individual_location_layout)
                val individualLocationSwitch: SwitchCompat? = tdLayout.findViewById(
                    R.id.ae_sd_has_individual_location_sw)
                // The starting visibility follows the switch state from the layout, and the
                // listener keeps it in sync. Hiding the layout does not clear its fields or
                // item.locationDetail.
                FRUtils.setVisibility(individualLocationLayout!!, individualLocationSwitch!!.isChecked)
                individualLocationSwitch.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        FRUtils.setVisibility(individualLocationLayout, isChecked)
                    }
                })

                // Individual Location: Place Name
                val locNameET: EditText =
                    individualLocationLayout.findViewById(R.id.et_ae_loc_name)!!
                // The five location fields share this rule. Non-empty text creates the detail if
                // needed and sets one field. Empty text nulls that field and then checks whether
                // the whole detail can go. For example, if only the city "B" was set and is then
                // cleared, locationDetail becomes null again.
                locNameET.setOnFocusChangeListener(object : OnFocusChangeListener {
                    override fun onFocusChange(focusV: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val et: EditText = focusV as EditText
                            val text: Editable = et.getText()
                            if (text.length > 0) {
                                if (item.locationDetail == null) {
                                    item.locationDetail = FRLocationDetail()
                                }
                                item.locationDetail!!.place_name = text.toString()
                            } else {
                                if (item.locationDetail != null) {
                                    item.locationDetail!!.place_name = null
                                }
                                removeLocDetIfNotNeeded(item)
                            }
                        }
                    }
                })

                // Individual Location: Country
                val locCountryET: EditText =
                    individualLocationLayout.findViewById(R.id.et_ae_loc_country)!!
                // This is the same create, set or clear pattern, applied to country.
                locCountryET.setOnFocusChangeListener(object : OnFocusChangeListener {
                    override fun onFocusChange(focusV: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val et: EditText = focusV as EditText
                            val text: Editable = et.getText()
                            if (text.length > 0) {
                                if (item.locationDetail == null) {
                                    item.locationDetail = FRLocationDetail()
                                }
                                item.locationDetail!!.country = text.toString()
                            } else {
                                if (item.locationDetail != null) {
                                    item.locationDetail!!.country = null
                                }
                                removeLocDetIfNotNeeded(item)
                            }
                        }
                    }
                })

                // Individual Location: City
                val locCityET: EditText =
                    individualLocationLayout.findViewById(R.id.et_ae_loc_settlement)!!
                // This is the same pattern, applied to city.
                locCityET.setOnFocusChangeListener(object : OnFocusChangeListener {
                    override fun onFocusChange(focusV: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val et: EditText = focusV as EditText
                            val text: Editable = et.getText()
                            if (text.length > 0) {
                                if (item.locationDetail == null) {
                                    item.locationDetail = FRLocationDetail()
                                }
                                item.locationDetail!!.city = text.toString()
                            } else {
                                if (item.locationDetail != null) {
                                    item.locationDetail!!.city = null
                                }
                                removeLocDetIfNotNeeded(item)
                            }
                        }
                    }
                })

                // Individual Location: Address
                val locAddressET: EditText =
                    individualLocationLayout.findViewById(R.id.et_ae_loc_street_addr)!!
                // This is the same pattern, applied to address.
                locAddressET.setOnFocusChangeListener(object : OnFocusChangeListener {
                    override fun onFocusChange(focusV: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val et: EditText = focusV as EditText
                            val text: Editable = et.getText()
                            if (text.length > 0) {
                                if (item.locationDetail == null) {
                                    item.locationDetail = FRLocationDetail()
                                }
                                item.locationDetail!!.address = text.toString()
                            } else {
                                if (item.locationDetail != null) {
                                    item.locationDetail!!.address = null
                                }
                                removeLocDetIfNotNeeded(item)
                            }
                        }
                    }
                })

                // Individual Location: ZIP
                val locZIPET: EditText = individualLocationLayout.findViewById(R.id.et_ae_loc_zip)!!
                // This is the same pattern, applied to zip. The text is stored as typed, with no
                // format check.
                locZIPET.setOnFocusChangeListener(object : OnFocusChangeListener {
                    override fun onFocusChange(focusV: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val et: EditText = focusV as EditText
                            val text: Editable = et.getText()
                            if (text.length > 0) {
                                if (item.locationDetail == null) {
                                    item.locationDetail = FRLocationDetail()
                                }
                                item.locationDetail!!.zip = text.toString()
                            } else {
                                if (item.locationDetail != null) {
                                    item.locationDetail!!.zip = null
                                }
                                removeLocDetIfNotNeeded(item)
                            }
                        }
                    }
                })
            }

            // The row view is returned whether or not the header was found. It keeps the listeners
            // that write into the item.
            return tdLayout
        }

        /**
         * The detail is dropped only when all five fields are null. Clearing city while a zip is
         * still set keeps the detail with just the zip, so there is never an empty
         * FRLocationDetail on the item.
         */
        private fun removeLocDetIfNotNeeded(item: FRTimeDetail) {
            // remove if all is null
            if ((item.locationDetail != null) &&
                (item.locationDetail!!.place_name == null) &&
                (item.locationDetail!!.country == null) &&
                (item.locationDetail!!.city == null) &&
                (item.locationDetail!!.address == null) && (item.locationDetail!!.zip == null)) {
                item.locationDetail = null
            }
        }
    }
}
