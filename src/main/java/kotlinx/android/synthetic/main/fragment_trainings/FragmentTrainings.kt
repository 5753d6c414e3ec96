// Stands in for the kotlinx.android.synthetic accessors the Android Gradle plugin generated for fragment_trainings.xml.
package kotlinx.android.synthetic.main.fragment_trainings

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.obrizo.swimin.R

/**
 * Each accessor goes through requireView, which throws IllegalStateException when the fragment has
 * no view, that is before onCreateView returns one or after onDestroyView. Reads therefore belong
 * between those points. Each read searches the view tree again.
 */
val Fragment.list_trainings: RecyclerView get() = requireView().findViewById(R.id.list_trainings)

/**
 * Five spinners, named for target, level, duration, coach and tools; each is looked up separately
 * by its own id.
 */
val Fragment.trainings_filters_spinner_target: AppCompatSpinner get() = requireView().findViewById(R.id.trainings_filters_spinner_target)
val Fragment.trainings_filters_spinner_level: AppCompatSpinner get() = requireView().findViewById(R.id.trainings_filters_spinner_level)
val Fragment.trainings_filters_spinner_duration: AppCompatSpinner get() = requireView().findViewById(R.id.trainings_filters_spinner_duration)
val Fragment.trainings_filters_spinner_coach: AppCompatSpinner get() = requireView().findViewById(R.id.trainings_filters_spinner_coach)
val Fragment.trainings_filters_spinner_tools: AppCompatSpinner get() = requireView().findViewById(R.id.trainings_filters_spinner_tools)

/**
 * These text views are paired by name with the five spinners above, one per spinner.
 */
val Fragment.trainings_filters_active_cross_target: AppCompatTextView get() = requireView().findViewById(R.id.trainings_filters_active_cross_target)
val Fragment.trainings_filters_active_cross_level: AppCompatTextView get() = requireView().findViewById(R.id.trainings_filters_active_cross_level)
val Fragment.trainings_filters_active_cross_duration: AppCompatTextView get() = requireView().findViewById(R.id.trainings_filters_active_cross_duration)
val Fragment.trainings_filters_active_cross_coach: AppCompatTextView get() = requireView().findViewById(R.id.trainings_filters_active_cross_coach)
val Fragment.trainings_filters_active_cross_tools: AppCompatTextView get() = requireView().findViewById(R.id.trainings_filters_active_cross_tools)

/**
 * The ordering controls are a button, a radio group and three radio buttons. The buttons can be
 * reached one by one here as well as through the group.
 */
val Fragment.button_order_trainings: AppCompatButton get() = requireView().findViewById(R.id.button_order_trainings)
val Fragment.orders_radiogroup_trainings: RadioGroup get() = requireView().findViewById(R.id.orders_radiogroup_trainings)
val Fragment.trainings_order_1: RadioButton get() = requireView().findViewById(R.id.trainings_order_1)
val Fragment.trainings_order_2: RadioButton get() = requireView().findViewById(R.id.trainings_order_2)
val Fragment.trainings_order_3: RadioButton get() = requireView().findViewById(R.id.trainings_order_3)

/**
 * The hide icon, the ScrollView named as the shade and the titles layout are plain containers and
 * images, found the same way as the controls.
 */
val Fragment.trainings_icon_hide_filters: AppCompatImageView get() = requireView().findViewById(R.id.trainings_icon_hide_filters)
val Fragment.trainings_shade_layout: ScrollView get() = requireView().findViewById(R.id.trainings_shade_layout)
val Fragment.layout_titles: LinearLayout get() = requireView().findViewById(R.id.layout_titles)
val Fragment.trainings_filters_apply: AppCompatButton get() = requireView().findViewById(R.id.trainings_filters_apply)
val Fragment.button_filter_trainings: AppCompatButton get() = requireView().findViewById(R.id.button_filter_trainings)
/**
 * The search box is an AppCompatEditText, not a TextInputEditText like the forms on the login and
 * register screens.
 */
val Fragment.trainings_filters_searchbox: AppCompatEditText get() = requireView().findViewById(R.id.trainings_filters_searchbox)
