// Stands in for the kotlinx.android.synthetic accessors the Android Gradle plugin generated for cardview_trainings.xml (view receivers).
package kotlinx.android.synthetic.main.cardview_trainings.view

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import com.obrizo.swimin.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * These accessors take any View as receiver and search that view's subtree. On an inflated
 * cardview_trainings card, such as a list row's itemView, they find its children; read on another
 * view, they search that view instead. Each read repeats the search.
 */
val View.trainings_cardview_image: AppCompatImageView get() = findViewById(R.id.trainings_cardview_image)
val View.trainings_cardview_titolo: AppCompatTextView get() = findViewById(R.id.trainings_cardview_titolo)
val View.trainings_cardview_durataText: AppCompatTextView get() = findViewById(R.id.trainings_cardview_durataText)
val View.trainings_cardview_livelloText: AppCompatTextView get() = findViewById(R.id.trainings_cardview_livelloText)
val View.trainings_cardview_tipologia: AppCompatTextView get() = findViewById(R.id.trainings_cardview_tipologia)
val View.trainings_cardview_punteggioText: AppCompatTextView get() = findViewById(R.id.trainings_cardview_punteggioText)
val View.trainings_cardview_coachText: AppCompatTextView get() = findViewById(R.id.trainings_cardview_coachText)
/**
 * The coach picture is a CircleImageView from the hdodenhof library, not an AppCompat widget.
 */
val View.trainings_cardview_coachIcon: CircleImageView get() = findViewById(R.id.trainings_cardview_coachIcon)
/**
 * The heart is an image view rather than a button, so it reacts to taps only through a listener
 * set on it.
 */
val View.trainings_cardview_buttonHeart: AppCompatImageView get() = findViewById(R.id.trainings_cardview_buttonHeart)
val View.trainings_cardview_buttonDownload: AppCompatButton get() = findViewById(R.id.trainings_cardview_buttonDownload)
/**
 * The card's top-level LinearLayout is reached the same way as its children, by id under the
 * receiver.
 */
val View.trainings_cardview_mainLayout: LinearLayout get() = findViewById(R.id.trainings_cardview_mainLayout)
