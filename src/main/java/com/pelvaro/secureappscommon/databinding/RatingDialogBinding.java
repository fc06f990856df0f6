/*
 * Gives typed access to the named views of the rating_dialog layout and to the RatingViewModel
 * bound to it. The static inflate builds a RatingDialogBindingImpl over the inflated layout, and
 * that subclass must supply setRatingViewModel. Callers set the model and then execute pending
 * bindings, as RatingDialogFragment does.
 */
package com.pelvaro.secureappscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelvaro.secureappscommon.R;
import com.pelvaro.tnpscommon.RatingViewModel;

/**
 * The binding of the rating dialog layout (rating_dialog) to a RatingViewModel: its named views
 * and its variable, as the data binding compiler generates it; RatingDialogBindingImpl binds.
 */
public abstract class RatingDialogBinding extends ViewDataBinding {
    /**
     * Each view is final and set once by the constructor, so it stays the same object for the life
     * of the binding.
     */
    @NonNull
    public final LinearLayout actionButtonsView;
    @NonNull
    public final ImageButton badButton;
    @NonNull
    public final LinearLayout badView;
    @NonNull
    public final Button btnFeedbackSubmit;
    @NonNull
    public final Button btnRateIt;
    @NonNull
    public final EditText editTextFeedback;
    @NonNull
    public final LinearLayout experienceView;
    @NonNull
    public final ImageButton greatButton;
    @NonNull
    public final LinearLayout greatView;
    @NonNull
    public final TextView infoText;
    @NonNull
    public final Button notNowBtn;
    @NonNull
    public final ImageButton ratingCloseButton;
    @NonNull
    public final TextView techincalFeedbackText;
    @NonNull
    public final LinearLayout viewFeedback;

    /**
     * This class never assigns it, so it stays null until a subclass sets it; getRatingViewModel
     * reads it.
     */
    protected RatingViewModel mRatingViewModel;

    protected RatingDialogBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                  LinearLayout actionButtonsView, ImageButton badButton, LinearLayout badView,
                                  Button btnFeedbackSubmit, Button btnRateIt, EditText editTextFeedback,
                                  LinearLayout experienceView, ImageButton greatButton, LinearLayout greatView,
                                  TextView infoText, Button notNowBtn, ImageButton ratingCloseButton,
                                  TextView techincalFeedbackText, LinearLayout viewFeedback) {
        // localFieldCount tells ViewDataBinding how many observable fields the binding tracks.
        super(bindingComponent, root, localFieldCount);
        this.actionButtonsView = actionButtonsView;
        this.badButton = badButton;
        this.badView = badView;
        this.btnFeedbackSubmit = btnFeedbackSubmit;
        this.btnRateIt = btnRateIt;
        this.editTextFeedback = editTextFeedback;
        this.experienceView = experienceView;
        this.greatButton = greatButton;
        this.greatView = greatView;
        this.infoText = infoText;
        this.notNowBtn = notNowBtn;
        this.ratingCloseButton = ratingCloseButton;
        this.techincalFeedbackText = techincalFeedbackText;
        this.viewFeedback = viewFeedback;
    }

    /**
     * Abstract so that the generated subclass does the binding; a null model is allowed.
     */
    public abstract void setRatingViewModel(@Nullable RatingViewModel ratingViewModel);

    @Nullable
    public RatingViewModel getRatingViewModel() {
        return mRatingViewModel;
    }

    /**
     * The layout is added to root only when attachToRoot is true; otherwise root only supplies
     * layout parameters, as LayoutInflater defines.
     */
    @NonNull
    public static RatingDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passing null means no DataBindingComponent is given to the binding.
        return new RatingDialogBindingImpl(null, inflater.inflate(R.layout.rating_dialog, root, attachToRoot));
    }
}
