package com.evrodex.twicedialog.dialog

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.IntRange
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import com.evrodex.twicedialog.R
import com.evrodex.twicedialog.utils.EmailUtil
import com.evrodex.twicedialog.utils.IntentUtil
import kotlinx.android.synthetic.main.twice_rate_dialog.view.*

class TwiceRateDialog private constructor(private val builder: Builder) {

    // One fragment instance serves every call to show() and dismiss() on this object.
    private val mDialog = RateDialog(builder, this)

    // Must be the same preference file the dialog buttons write to, or the status they store is
    // never read here.
    private val pref: SharedPreferences = builder.context.getSharedPreferences(
        KEY_PREF_TWICE_DIALOG,
        Context.MODE_PRIVATE
    )

    // Each call either counts one use or shows the dialog. With promptAfter = 5, calls 1 to 5
    // raise the count from 0 to 5 and the 6th call shows it; with 0 the first call shows it.
    // RATED_GOOD, RATED_BAD and REFUSED never show it again.
    fun show() {
        val ratingStatus = pref.getString(KEY_PREF_RATING_STATUS, RatingStatus.NOT_YET.name)
        var useTimes = pref.getInt(KEY_USE_TIMES, 0)
        var useTimesAfterPostponing = pref.getInt(KEY_USE_TIMES_AFTER_POSTPONING, 0)

        if (ratingStatus == RatingStatus.NOT_YET.name || ratingStatus == RatingStatus.POSTPONED.name) {
            if (ratingStatus == RatingStatus.NOT_YET.name && useTimes < builder.promptAfter) {
                pref.edit().let {
                    it.putInt(KEY_USE_TIMES, ++useTimes)
                    it.apply()
                }
            } else if (ratingStatus == RatingStatus.POSTPONED.name && useTimesAfterPostponing < builder.postponedPromptAfter) {
                pref.edit().let {
                    it.putInt(KEY_USE_TIMES_AFTER_POSTPONING, ++useTimesAfterPostponing)
                    it.apply()
                }
            } else {
                // Showing does not change any stored value, so if the dialog is closed without
                // pressing a button, every later call shows it again. The context must be an
                // AppCompatActivity or this cast throws ClassCastException. A call while the
                // dialog is still added leaves it as it is.
                if (!mDialog.isAdded) mDialog.show(
                    (builder.context as AppCompatActivity).supportFragmentManager,
                    FRAGMENT_TAG
                )
            }
        }
    }

    // Before show() has added the dialog there is nothing to close.
    fun dismiss() {
        if (mDialog.fragmentManager != null) mDialog.dismiss()
    }

    class Builder(internal val context: Context) {
        internal var title = "Rate my app"
        internal var message: String? = null
        internal var starCount: Int = 5
        /**
         * With the default of -1, every non-zero rating counts as good unless acceptedRating is
         * called.
         */
        internal var acceptedStarCount = -1
        internal var promptAfter: Int = 5
        internal var postponedPromptAfter: Int = 5
        internal var iconDrawable: Int? = null
        internal var supportMail: String? = null

        internal var positiveAction = "Rate"
        internal var onPositiveAction: ((TwiceRateDialog, Int) -> Unit)? = null
        internal var negativeAction: String = "No, Thanks"
        internal var onNegativeAction: ((TwiceRateDialog, Int) -> Unit)? = null
        internal var neutralAction: String = "Later"
        internal var onNeutralAction: ((TwiceRateDialog, Int) -> Unit)? = null
        internal var overrideDefaultBehaviour = false

        internal var daysBeforePrompting: Int = 0

        /**
         * Sets the name of the app
         * @param title a string for the name of your app
         * @return the builder
         */
        fun title(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * Sets a message to be displayed on the dialog
         * @param message a string for the message
         * @return the builder
         */
        fun message(message: String): Builder {
            this.message = message
            return this
        }

        /**
         * Sets the number of calls to [TwiceRateDialog.show] before the dialog is actually displayed
         * @param useTimes an int for the number of calls
         * @return the builder
         */
        fun promptAfter(@IntRange(from = 0) useTimes: Int): Builder {
            this.promptAfter = useTimes
            return this
        }

        /**
         * Sets the number of calls to [TwiceRateDialog.show] after the "Later" button is clicked, before the dialog is displayed again
         * @param useTimes an int for the number of calls
         * @return the builder
         */
        fun postponedPromptAfter(@IntRange(from = 0) useTimes: Int): Builder {
            this.postponedPromptAfter = useTimes
            return this
        }

        /**
         * Sets the minimum number of stars for a rating to count as good and open the app on playstore
         * @param starCount an int, at least 1
         * @return the builder
         */
        fun acceptedRating(@IntRange(from = 1) starCount: Int): Builder {
            this.acceptedStarCount = starCount
            return this
        }

        /**
         * Sets the app support mail, only necessary if not overriding the default behaviour
         * @param supportMail a string containing the mail
         * @return the builder
         */
        fun supportMail(supportMail: String): Builder {
            this.supportMail = supportMail
            return this
        }

        /**
         * Sets an icon drawable for the dialog
         * @param iconDrawableId an int for the drawable id
         * @return the builder
         */
        fun iconDrawable(iconDrawableId: Int): Builder {
            this.iconDrawable = iconDrawableId
            return this
        }

        /**
         * Sets a positive action
         * @param actionName a string for the positive action text
         * @param overrideDefault a boolean to override the default behaviour ie: open playstore when successfully rated
         * @param onPositiveAction a callback triggered when positive action is clicked with a rating given
         * @return the builder
         */
        fun positiveAction(
            actionName: String,
            overrideDefault: Boolean = false,
            onPositiveAction: ((twiceRateDialog: TwiceRateDialog, rateNumber: Int) -> Unit)? = null
        ): Builder {
            this.positiveAction = actionName
            this.onPositiveAction = onPositiveAction
            this.overrideDefaultBehaviour = overrideDefault
            return this
        }

        /**
         * Sets a negative action
         * @param actionName a string for the negative action text
         * @param onNegativeAction a callback trigger when negative action is clicked
         * @return the builder
         */
        fun negativeAction(
            actionName: String,
            onNegativeAction: ((twiceRateDialog: TwiceRateDialog, rateNumber: Int) -> Unit)? = null
        ): Builder {
            this.negativeAction = actionName
            this.onNegativeAction = onNegativeAction
            return this
        }

        /**
         * Sets a neutral action
         * @param actionName a string for the neutral action text
         * @param onNeutralAction a callback trigger when neutral action is clicked
         * @return the builder
         */
        fun neutralAction(
            actionName: String,
            onNeutralAction: ((twiceRateDialog: TwiceRateDialog, rateNumber: Int) -> Unit)? = null
        ): Builder {
            this.neutralAction = actionName
            this.onNeutralAction = onNeutralAction
            return this
        }

        /**
         * Constructs new instance of [TwiceRateDialog] with the arguments that have been provided.
         * This doesn't show the TwiceRateDialog see [TwiceRateDialog.show]
         * @return a [TwiceRateDialog]
         */
        fun build() = TwiceRateDialog(this)

    }

    // The no-argument constructor lets the fragment framework re-create the dialog. builder and
    // twiceRateDialog are set only by the secondary constructor, so a re-created dialog (e.g.
    // after rotation) has neither and dismisses itself in onViewCreated.
    class RateDialog() : DialogFragment() {

        private lateinit var builder: Builder
        private lateinit var twiceRateDialog: TwiceRateDialog

        constructor(builder: Builder, dialog: TwiceRateDialog) : this() {
            this.builder = builder
            this.twiceRateDialog = dialog
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.twice_rate_dialog, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            if (!::builder.isInitialized) {
                dismiss()
                return
            }

            dialog?.setCanceledOnTouchOutside(false)

            if (builder.iconDrawable != null) {
                requireView().iconView.setImageResource(builder.iconDrawable!!)
                requireView().iconView.visibility = View.VISIBLE
            } else {
                requireView().iconView.visibility = View.GONE
            }

            requireView().titleView.text = builder.title

            if (builder.message != null) {
                requireView().descriptionView.text = builder.message
                requireView().descriptionView.visibility = View.VISIBLE
            } else {
                requireView().descriptionView.visibility = View.GONE
            }

            requireView().ratingBarView.numStars = builder.starCount

            requireView().positiveActionButton.text = builder.positiveAction
            requireView().positiveActionButton.setOnClickListener {
                // A zero rating only shows a toast; no status is stored and the dialog stays open.
                if (requireView().ratingBarView.rating == 0F) {
                    Toast.makeText(context, "Give a rating first", Toast.LENGTH_LONG).show()
                } else {
                    // The status is stored before any store or mail step, so it persists even if
                    // that step throws. The comparison uses the float rating: 3.5 with
                    // acceptedStarCount 4 is RATED_BAD.
                    context?.getSharedPreferences(KEY_PREF_TWICE_DIALOG, Context.MODE_PRIVATE)
                        ?.let {
                            it.edit()?.let { editor ->
                                editor.putString(
                                    KEY_PREF_RATING_STATUS, if (requireView().ratingBarView.rating < builder.acceptedStarCount) {
                                        RatingStatus.RATED_BAD.name
                                    } else {
                                        RatingStatus.RATED_GOOD.name
                                    }
                                )
                                editor.apply()
                            }
                        }

                    // Overriding skips only the store and mail steps; the status is still stored
                    // and the callback still runs.
                    if (!builder.overrideDefaultBehaviour) {
                        if (requireView().ratingBarView.rating < builder.acceptedStarCount) {
                            // Throwing here leaves the stored RATED_BAD in place but skips the
                            // callback and dismiss().
                            if (builder.supportMail == null) {
                                throw IllegalStateException("A support mail has to be provided to the builder if you choose not to override the default behaviour")
                            }
                            // Failures while offering the support mail are ignored
                            try {
                                // The snackbar is attached to the activity content rather than the
                                // dialog and is indefinite, so it remains visible after dismiss().
                                // builder.context must be an Activity.
                                Snackbar.make(
                                    (builder.context as Activity).window.decorView.findViewById<View>(
                                        android.R.id.content
                                    ),
                                    "Having problem(s) with the app? Let us know and we will help you fix it",
                                    Snackbar.LENGTH_INDEFINITE
                                )
                                    .setAction("Send Mail") {
                                        EmailUtil.sendEmail(
                                            builder.supportMail!!,
                                            "Problems with your App",
                                            "App name: ${builder.title}\nApp Version: ${builder.context.packageManager.getPackageInfo(
                                                builder.context.packageName,
                                                0
                                            ).versionName
                                            }",
                                            "Send mail",
                                            builder.context
                                        )
                                    }.show()
                            } catch (e: Exception) {
                            }
                        } else {
                            // Failures while opening the store are ignored
                            try {
                                context?.let { IntentUtil.openAppPlayStore(it) }
                            } catch (e: Exception) {
                            }
                        }
                    }
                    // toInt truncates, so a rating of 3.5 reaches the callback as 3.
                    builder.onPositiveAction?.invoke(twiceRateDialog, requireView().ratingBarView.rating.toInt())
                    dismiss()
                }
            }

            requireView().neutralActionButton.text = builder.neutralAction
            requireView().neutralActionButton.setOnClickListener {
                // Resetting the post-postpone count means postponedPromptAfter counts from zero
                // after every "Later".
                context?.getSharedPreferences(KEY_PREF_TWICE_DIALOG, Context.MODE_PRIVATE)?.let {
                    it.edit()?.let { editor ->
                        editor.putString(KEY_PREF_RATING_STATUS, RatingStatus.POSTPONED.name)
                        editor.putInt(KEY_USE_TIMES_AFTER_POSTPONING, 0)
                        editor.apply()
                    }
                }
                builder.onNeutralAction?.invoke(twiceRateDialog, requireView().ratingBarView.rating.toInt())
                dismiss()
            }

            requireView().negativeActionButton.text = builder.negativeAction
            requireView().negativeActionButton.setOnClickListener {
                // REFUSED ends all future prompting, because show() only acts on NOT_YET and
                // POSTPONED.
                context?.getSharedPreferences(KEY_PREF_TWICE_DIALOG, Context.MODE_PRIVATE)?.let {
                    it.edit()?.let { editor ->
                        editor.putString(KEY_PREF_RATING_STATUS, RatingStatus.REFUSED.name)
                        editor.apply()
                    }
                }
                builder.onNegativeAction?.invoke(twiceRateDialog, requireView().ratingBarView.rating.toInt())
                dismiss()
            }
        }

        /**
         * Sets full-width layout on each resume so the dialog window is not limited to its default
         * width.
         */
        override fun onResume() {
            dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            super.onResume()
        }
    }

    // These key strings are the persisted preference names; changing one makes stored counts and
    // status unreadable, so show() starts again from NOT_YET and zero.
    companion object {
        const val FRAGMENT_TAG = "rate_dialog_tag"
        const val KEY_PREF_TWICE_DIALOG = "preference_twice_rate_dialog"
        const val KEY_PREF_RATING_STATUS = "preference_twice_rating_status"
        const val KEY_USE_TIMES = "preferences_twice_use_time"
        const val KEY_USE_TIMES_AFTER_POSTPONING = "preferences_twice_use_time_after_postponing"

        /**
         * Stored by name, so renaming a constant changes what is saved. An unrecognised stored
         * name makes show() do nothing.
         */
        enum class RatingStatus {
            NOT_YET,
            RATED_GOOD,
            RATED_BAD,
            POSTPONED,
            REFUSED
        }

    }

}
