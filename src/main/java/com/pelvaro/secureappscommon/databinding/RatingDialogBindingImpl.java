/*
 * Binds the rating dialog layout to a RatingViewModel, keeping the visibility, text, enabled state
 * and click handling of its views in step with the model's observable fields. A single long bit
 * set, mDirtyFlags, records what changed: bits 0x1 to 0x100 stand for the nine observed fields
 * (slots 0 to 8), 0x200 for a new view model and 0x400 for a full refresh. setRatingViewModel and
 * the onChange handlers only set bits and ask for a rebind. executeBindings later reads and clears
 * the bits, re-reads only the matching fields and pushes the new values into the views. Text typed
 * into the feedback box flows back into the model through an inverse listener.
 */
package com.pelvaro.secureappscommon.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.pelvaro.secureappscommon.BR;
import com.pelvaro.secureappscommon.R;

/**
 * The views in the super constructor call are handed to the parent as public fields. The four
 * mboundView fields are held here because they have bindings but no id of their own.
 */
public class RatingDialogBindingImpl extends RatingDialogBinding {

    /**
     * Null because the layout includes no other binding layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Lists views that have an id but no binding expression, so mapBindings can find them by
        // id and not by tag. The numbers are their slots in the bindings array.
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 16 is passed to the parent as an ImageButton, and slot 17 (greatButton) likewise.
        sViewsWithIds.put(R.id.badButton, 16);
        sViewsWithIds.put(R.id.greatButton, 17);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final android.widget.TextView mboundView15;
    @NonNull
    private final android.widget.ImageView mboundView2;
    // variables
    private OnClickListenerImpl mRatingViewModelOnButtonPressedAndroidViewViewOnClickListener;

    /**
     * Public entry point: mapBindings walks the view tree under root and fills an 18-slot array
     * (indexes 0 to 17) with the views it finds, then hands the array on.
     */
    public RatingDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    /**
     * Every slot index used here must fall inside the 18 slots mapped above. The indexes must
     * match the layout's tag numbering, or the casts fail or the wrong views get bound.
     */
    private RatingDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 9 is the number of observable slots this binding can register, matching localFieldId
        // 0 to 8 in onFieldChange.
        super(bindingComponent, root, 9
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.ImageButton) bindings[16]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.Button) bindings[14]
            , (android.widget.Button) bindings[10]
            , (android.widget.EditText) bindings[12]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.ImageButton) bindings[17]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[3]
            , (android.widget.Button) bindings[9]
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.TextView) bindings[13]
            , (android.widget.LinearLayout) bindings[11]
            );
        // Tags on bound views are only used to locate them during mapping, so each one is cleared
        // once its view has been stored.
        this.actionButtonsView.setTag(null);
        this.badView.setTag(null);
        this.btnFeedbackSubmit.setTag(null);
        this.btnRateIt.setTag(null);
        this.editTextFeedback.setTag(null);
        this.experienceView.setTag(null);
        this.greatView.setTag(null);
        this.infoText.setTag(null);
        // Root-level and untagged-by-id views are read from their slots here, because the parent
        // class does not keep them.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView15 = (android.widget.TextView) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView2 = (android.widget.ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.notNowBtn.setTag(null);
        this.ratingCloseButton.setTag(null);
        this.techincalFeedbackText.setTag(null);
        this.viewFeedback.setTag(null);
        // Stores this binding on the root view so it can be looked up again from that view.
        setRootTag(root);
        // Runs after the field initializers, so the all-ones starting value of mDirtyFlags is
        // replaced by the full-refresh bit before the first bind.
        invalidateAll();
    }

    /**
     * Sets only 0x400. Every block in executeBindings tests a mask that includes 0x400, so this
     * one bit makes every value be recomputed. It is also the only bit that attaches the text
     * watcher.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    /**
     * Reports pending work while any dirty bit is set. There are no child bindings to ask.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for any id other than ratingViewModel, leaving the call to other handlers. A
     * matching id with an object of another type fails in the cast with a ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.ratingViewModel == variableId) {
            setRatingViewModel((com.pelvaro.tnpscommon.RatingViewModel) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }

    /**
     * Stores the new model and marks 0x200. Every field block in executeBindings tests 0x200, so
     * all nine fields are re-read from the new model and their registrations are moved to its
     * observables. A null model is allowed.
     */
    @Override
    public void setRatingViewModel(@Nullable com.pelvaro.tnpscommon.RatingViewModel RatingViewModel) {
        this.mRatingViewModel = RatingViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        // Tells observers of this binding that its ratingViewModel property has changed, before
        // the rebind is scheduled.
        notifyPropertyChanged(BR.ratingViewModel);
        super.requestRebind();
    }

    /**
     * Called when a registered observable reports a change. localFieldId is the slot passed to
     * updateRegistration in executeBindings. Returning true marks the binding dirty so a rebind is
     * scheduled.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slot-to-bit mapping is slot n to bit 1 shifted left by n. Slot 5 (mShowSuccessView),
        // for example, sets 0x20.
        switch (localFieldId) {
            case 0 :
                return onChangeRatingViewModelMShowPositiveView((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeRatingViewModelInfoText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeRatingViewModelMShowRatingView((androidx.databinding.ObservableBoolean) object, fieldId);
            case 3 :
                return onChangeRatingViewModelMTechnicalProblemText((androidx.databinding.ObservableField<android.text.SpannableString>) object, fieldId);
            case 4 :
                return onChangeRatingViewModelMShowFeedbackAndReportIssue((androidx.databinding.ObservableBoolean) object, fieldId);
            case 5 :
                return onChangeRatingViewModelMShowSuccessView((androidx.databinding.ObservableBoolean) object, fieldId);
            case 6 :
                return onChangeRatingViewModelMShowFeedbackView((androidx.databinding.ObservableBoolean) object, fieldId);
            case 7 :
                return onChangeRatingViewModelMEnableSubmitButton((androidx.databinding.ObservableBoolean) object, fieldId);
            case 8 :
                // Inverse of RatingViewModel.mFeedbackText
                return onChangeRatingViewModelMFeedbackText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        // An unknown slot changes nothing and asks for no rebind.
        return false;
    }
    /**
     * Only a whole-value change (BR._all), which is what an ObservableBoolean reports on set(),
     * sets this field's bit 0x1. Any other fieldId returns false and leaves the flags unchanged.
     * The eight handlers below follow the same rule, each with its own bit.
     */
    private boolean onChangeRatingViewModelMShowPositiveView(androidx.databinding.ObservableBoolean RatingViewModelMShowPositiveView, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelInfoText(androidx.databinding.ObservableField<java.lang.String> RatingViewModelInfoText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowRatingView(androidx.databinding.ObservableBoolean RatingViewModelMShowRatingView, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMTechnicalProblemText(androidx.databinding.ObservableField<android.text.SpannableString> RatingViewModelMTechnicalProblemText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowFeedbackAndReportIssue(androidx.databinding.ObservableBoolean RatingViewModelMShowFeedbackAndReportIssue, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowSuccessView(androidx.databinding.ObservableBoolean RatingViewModelMShowSuccessView, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMShowFeedbackView(androidx.databinding.ObservableBoolean RatingViewModelMShowFeedbackView, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeRatingViewModelMEnableSubmitButton(androidx.databinding.ObservableBoolean RatingViewModelMEnableSubmitButton, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x100 is also set when the user's own typing is written back through the inverse
     * listener, so the new text is pushed into the EditText on the next pass.
     */
    private boolean onChangeRatingViewModelMFeedbackText(androidx.databinding.ObservableField<java.lang.String> RatingViewModelMFeedbackText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    /**
     * Reads and clears the dirty bits, re-reads only the model fields whose bits are set (or all
     * of them when 0x200 or 0x400 is set), re-registers observers on the current observables, and
     * then applies results only to the views behind those bits.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are copied and cleared under the same lock the setters use. A change arriving
        // mid-pass therefore sets fresh bits and triggers another pass, rather than being wiped
        // out.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String ratingViewModelMFeedbackTextGet = null;
        android.text.SpannableString ratingViewModelMTechnicalProblemTextGet = null;
        boolean ratingViewModelMEnableSubmitButtonGet = false;
        androidx.databinding.ObservableBoolean ratingViewModelMShowFeedbackAndReportIssue = null;
        java.lang.String ratingViewModelInfoTextGet = null;
        int ratingViewModelMShowSuccessViewViewVISIBLEViewGONE = 0;
        androidx.databinding.ObservableBoolean ratingViewModelMShowFeedbackView = null;
        int ratingViewModelMShowPositiveViewViewVISIBLEViewGONE = 0;
        // The model is read once into a local so a concurrent setRatingViewModel cannot switch
        // models partway through this pass.
        com.pelvaro.tnpscommon.RatingViewModel ratingViewModel = mRatingViewModel;
        androidx.databinding.ObservableField<java.lang.String> ratingViewModelInfoText = null;
        androidx.databinding.ObservableField<android.text.SpannableString> ratingViewModelMTechnicalProblemText = null;
        int ratingViewModelMShowRatingViewViewVISIBLEViewGONE = 0;
        androidx.databinding.ObservableBoolean ratingViewModelMShowSuccessView = null;
        int ratingViewModelMShowFeedbackViewViewVISIBLEViewGONE = 0;
        androidx.databinding.ObservableBoolean ratingViewModelMEnableSubmitButton = null;
        OnClickListenerImpl ratingViewModelOnButtonPressedAndroidViewViewOnClickListener = null;
        int ratingViewModelMShowFeedbackAndReportIssueViewVISIBLEViewGONE = 0;
        androidx.databinding.ObservableBoolean ratingViewModelMShowPositiveView = null;
        int ratingViewModelMShowSuccessViewViewGONEViewVISIBLE = 0;
        androidx.databinding.ObservableField<java.lang.String> ratingViewModelMFeedbackText = null;
        androidx.databinding.ObservableBoolean ratingViewModelMShowRatingView = null;

        // 0x7ff covers every bit from 0x1 to 0x400, so this skips all reads when nothing this
        // binding tracks is dirty.
        if ((dirtyFlags & 0x7ffL) != 0) {


            // 0x601 means positive-view changed, new model, or full refresh. With dirty flags of
            // only 0x20, for example, 0x20 & 0x601 is 0 and this field is neither read nor
            // re-registered.
            if ((dirtyFlags & 0x601L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.mShowPositiveView
                        ratingViewModelMShowPositiveView = ratingViewModel.mShowPositiveView;
                    }
                    // Points slot 0 at the current observable, or null when there is no model, so
                    // that later set() calls on it arrive in onFieldChange as slot 0.
                    updateRegistration(0, ratingViewModelMShowPositiveView);
                    boolean androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowPositiveView = false;


                    // Without a model or field, the value stays false, which maps to GONE below.
                    if (ratingViewModelMShowPositiveView != null) {
                        // read RatingViewModel.mShowPositiveView.get()
                        androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowPositiveView = ratingViewModelMShowPositiveView.get();
                    }
                // The extra high bits record which branch the value took, in the local copy of the
                // flags only.
                if((dirtyFlags & 0x601L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowPositiveView) {
                            dirtyFlags |= 0x400000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                    }
                }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowPositiveView.get())
                    androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowPositiveView = androidx.databinding.ViewDataBinding.safeUnbox(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowPositiveView);
                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowPositiveView.get()) ? View.VISIBLE : View.GONE
                    ratingViewModelMShowPositiveViewViewVISIBLEViewGONE = ((androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowPositiveView) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // infoText is an ObservableField of String. It stays null without a model, and that
            // null is passed to setText.
            if ((dirtyFlags & 0x602L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.infoText
                        ratingViewModelInfoText = ratingViewModel.infoText;
                    }
                    updateRegistration(1, ratingViewModelInfoText);


                    if (ratingViewModelInfoText != null) {
                        // read RatingViewModel.infoText.get()
                        ratingViewModelInfoTextGet = ratingViewModelInfoText.get();
                    }
            }
            // Same pattern for slot 2 (bit 0x4), which drives the visibility of experienceView.
            if ((dirtyFlags & 0x604L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.mShowRatingView
                        ratingViewModelMShowRatingView = ratingViewModel.mShowRatingView;
                    }
                    updateRegistration(2, ratingViewModelMShowRatingView);
                    boolean androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowRatingView = false;


                    if (ratingViewModelMShowRatingView != null) {
                        // read RatingViewModel.mShowRatingView.get()
                        androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowRatingView = ratingViewModelMShowRatingView.get();
                    }
                if((dirtyFlags & 0x604L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowRatingView) {
                            dirtyFlags |= 0x100000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowRatingView.get())
                    androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowRatingView = androidx.databinding.ViewDataBinding.safeUnbox(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowRatingView);
                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowRatingView.get()) ? View.VISIBLE : View.GONE
                    ratingViewModelMShowRatingViewViewVISIBLEViewGONE = ((androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowRatingView) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Slot 3 (bit 0x8) holds a SpannableString, so the styled text reaches
            // techincalFeedbackText as is.
            if ((dirtyFlags & 0x608L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.mTechnicalProblemText
                        ratingViewModelMTechnicalProblemText = ratingViewModel.mTechnicalProblemText;
                    }
                    updateRegistration(3, ratingViewModelMTechnicalProblemText);


                    if (ratingViewModelMTechnicalProblemText != null) {
                        // read RatingViewModel.mTechnicalProblemText.get()
                        ratingViewModelMTechnicalProblemTextGet = ratingViewModelMTechnicalProblemText.get();
                    }
            }
            // Slot 4 (bit 0x10) yields one visibility shared by the submit button, the feedback
            // EditText and the technical feedback text.
            if ((dirtyFlags & 0x610L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.mShowFeedbackAndReportIssue
                        ratingViewModelMShowFeedbackAndReportIssue = ratingViewModel.mShowFeedbackAndReportIssue;
                    }
                    updateRegistration(4, ratingViewModelMShowFeedbackAndReportIssue);
                    boolean androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackAndReportIssue = false;


                    if (ratingViewModelMShowFeedbackAndReportIssue != null) {
                        // read RatingViewModel.mShowFeedbackAndReportIssue.get()
                        androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackAndReportIssue = ratingViewModelMShowFeedbackAndReportIssue.get();
                    }
                if((dirtyFlags & 0x610L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackAndReportIssue) {
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowFeedbackAndReportIssue.get())
                    androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackAndReportIssue = androidx.databinding.ViewDataBinding.safeUnbox(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackAndReportIssue);
                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowFeedbackAndReportIssue.get()) ? View.VISIBLE : View.GONE
                    ratingViewModelMShowFeedbackAndReportIssueViewVISIBLEViewGONE = ((androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackAndReportIssue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Slot 5 drives two opposite visibilities. When true, mboundView15 is VISIBLE and
            // mboundView1 is GONE, and when false the reverse. With no model, the value is false,
            // so mboundView1 shows and mboundView15 hides.
            if ((dirtyFlags & 0x620L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.mShowSuccessView
                        ratingViewModelMShowSuccessView = ratingViewModel.mShowSuccessView;
                    }
                    updateRegistration(5, ratingViewModelMShowSuccessView);
                    boolean androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowSuccessView = false;


                    if (ratingViewModelMShowSuccessView != null) {
                        // read RatingViewModel.mShowSuccessView.get()
                        androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowSuccessView = ratingViewModelMShowSuccessView.get();
                    }
                // Both branches record two extra bits, one for each of the two derived
                // visibilities.
                if((dirtyFlags & 0x620L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowSuccessView) {
                            dirtyFlags |= 0x4000L;
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                            dirtyFlags |= 0x20000L;
                    }
                }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowSuccessView.get())
                    androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowSuccessView = androidx.databinding.ViewDataBinding.safeUnbox(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowSuccessView);
                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowSuccessView.get()) ? View.VISIBLE : View.GONE
                    ratingViewModelMShowSuccessViewViewVISIBLEViewGONE = ((androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowSuccessView) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowSuccessView.get()) ? View.GONE : View.VISIBLE
                    ratingViewModelMShowSuccessViewViewGONEViewVISIBLE = ((androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowSuccessView) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
            // Slot 6 (bit 0x40) sets the same visibility on mboundView2 and viewFeedback.
            if ((dirtyFlags & 0x640L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.mShowFeedbackView
                        ratingViewModelMShowFeedbackView = ratingViewModel.mShowFeedbackView;
                    }
                    updateRegistration(6, ratingViewModelMShowFeedbackView);
                    boolean androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackView = false;


                    if (ratingViewModelMShowFeedbackView != null) {
                        // read RatingViewModel.mShowFeedbackView.get()
                        androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackView = ratingViewModelMShowFeedbackView.get();
                    }
                if((dirtyFlags & 0x640L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackView) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowFeedbackView.get())
                    androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackView = androidx.databinding.ViewDataBinding.safeUnbox(androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackView);
                    // read androidx.databinding.ViewDataBinding.safeUnbox(RatingViewModel.mShowFeedbackView.get()) ? View.VISIBLE : View.GONE
                    ratingViewModelMShowFeedbackViewViewVISIBLEViewGONE = ((androidxDatabindingViewDataBindingSafeUnboxRatingViewModelMShowFeedbackView) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Slot 7 (bit 0x80) is applied as the submit button's enabled state. It stays false
            // without a model, which leaves the button disabled.
            if ((dirtyFlags & 0x680L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.mEnableSubmitButton
                        ratingViewModelMEnableSubmitButton = ratingViewModel.mEnableSubmitButton;
                    }
                    updateRegistration(7, ratingViewModelMEnableSubmitButton);


                    if (ratingViewModelMEnableSubmitButton != null) {
                        // read RatingViewModel.mEnableSubmitButton.get()
                        ratingViewModelMEnableSubmitButtonGet = ratingViewModelMEnableSubmitButton.get();
                    }
            }
            // The click listener depends only on which model is bound, so it is rebuilt only on
            // bits 0x200 or 0x400.
            if ((dirtyFlags & 0x600L) != 0) {



                    // One OnClickListenerImpl is created lazily and reused across rebinds, pointed
                    // at the current model. When the model is null, the local stays null and the
                    // six views below have their click listeners removed.
                    if (ratingViewModel != null) {
                        // read (RatingViewModel::onButtonPressed)::androidx.databinding.adapters.ViewBindingAdapter.setOnClick
                        ratingViewModelOnButtonPressedAndroidViewViewOnClickListener = (((mRatingViewModelOnButtonPressedAndroidViewViewOnClickListener == null) ? (mRatingViewModelOnButtonPressedAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mRatingViewModelOnButtonPressedAndroidViewViewOnClickListener).setValue(ratingViewModel));
                    }
            }
            // 0x700 is slot 8 plus the model and refresh bits. It reads mFeedbackText so the
            // EditText can show the model's text.
            if ((dirtyFlags & 0x700L) != 0) {

                    if (ratingViewModel != null) {
                        // read RatingViewModel.mFeedbackText
                        ratingViewModelMFeedbackText = ratingViewModel.mFeedbackText;
                    }
                    // Registering slot 8 is what lets the model's feedback text changes reach the
                    // EditText.
                    updateRegistration(8, ratingViewModelMFeedbackText);


                    if (ratingViewModelMFeedbackText != null) {
                        // read RatingViewModel.mFeedbackText.get()
                        ratingViewModelMFeedbackTextGet = ratingViewModelMFeedbackText.get();
                    }
            }
        }
        // Each apply block below tests the same mask as the read block that produced its value. A
        // view is then touched only when its inputs were recomputed, and never with the default
        // values of a skipped read.
        if ((dirtyFlags & 0x601L) != 0) {

            this.actionButtonsView.setVisibility(ratingViewModelMShowPositiveViewViewVISIBLEViewGONE);
        }
        // All six tappable views share the one listener, so the model's onButtonPressed must tell
        // them apart by the View it receives.
        if ((dirtyFlags & 0x600L) != 0) {

            this.badView.setOnClickListener(((OnClickListenerImpl) ratingViewModelOnButtonPressedAndroidViewViewOnClickListener));
            this.btnFeedbackSubmit.setOnClickListener(((OnClickListenerImpl) ratingViewModelOnButtonPressedAndroidViewViewOnClickListener));
            this.btnRateIt.setOnClickListener(((OnClickListenerImpl) ratingViewModelOnButtonPressedAndroidViewViewOnClickListener));
            this.greatView.setOnClickListener(((OnClickListenerImpl) ratingViewModelOnButtonPressedAndroidViewViewOnClickListener));
            this.notNowBtn.setOnClickListener(((OnClickListenerImpl) ratingViewModelOnButtonPressedAndroidViewViewOnClickListener));
            this.ratingCloseButton.setOnClickListener(((OnClickListenerImpl) ratingViewModelOnButtonPressedAndroidViewViewOnClickListener));
        }
        // Enabled state and visibility of the submit button come from separate fields and bits, so
        // each can change without the other.
        if ((dirtyFlags & 0x680L) != 0) {

            this.btnFeedbackSubmit.setEnabled(ratingViewModelMEnableSubmitButtonGet);
        }
        // The submit button, the feedback EditText and the technical feedback text are shown or
        // hidden together.
        if ((dirtyFlags & 0x610L) != 0) {

            this.btnFeedbackSubmit.setVisibility(ratingViewModelMShowFeedbackAndReportIssueViewVISIBLEViewGONE);
            this.editTextFeedback.setVisibility(ratingViewModelMShowFeedbackAndReportIssueViewVISIBLEViewGONE);
            this.techincalFeedbackText.setVisibility(ratingViewModelMShowFeedbackAndReportIssueViewVISIBLEViewGONE);
        }
        // Writes the model's text into the EditText. The inverse listener below writes the user's
        // edits back the other way.
        if ((dirtyFlags & 0x700L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextFeedback, ratingViewModelMFeedbackTextGet);
        }
        // The watcher is attached only on a full refresh (0x400), not on each model change,
        // because it reads mRatingViewModel at the time of each edit.
        if ((dirtyFlags & 0x400L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editTextFeedback, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, editTextFeedbackandroidTextAttrChanged);
        }
        // Visibility of the block behind slot 2.
        if ((dirtyFlags & 0x604L) != 0) {

            this.experienceView.setVisibility(ratingViewModelMShowRatingViewViewVISIBLEViewGONE);
        }
        // Text comes from infoText, and null without a model.
        if ((dirtyFlags & 0x602L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.infoText, ratingViewModelInfoTextGet);
        }
        // The two views swap visibility, so exactly one of mboundView1 and mboundView15 is visible
        // after each pass.
        if ((dirtyFlags & 0x620L) != 0) {

            this.mboundView1.setVisibility(ratingViewModelMShowSuccessViewViewGONEViewVISIBLE);
            this.mboundView15.setVisibility(ratingViewModelMShowSuccessViewViewVISIBLEViewGONE);
        }
        // The visibility from slot 6 is applied to both views together.
        if ((dirtyFlags & 0x640L) != 0) {

            this.mboundView2.setVisibility(ratingViewModelMShowFeedbackViewViewVISIBLEViewGONE);
            this.viewFeedback.setVisibility(ratingViewModelMShowFeedbackViewViewVISIBLEViewGONE);
        }
        // Sets the styled technical-problem text computed in the slot 3 block.
        if ((dirtyFlags & 0x608L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.techincalFeedbackText, ratingViewModelMTechnicalProblemTextGet);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * The model that clicks are sent to, replaced on each rebind through setValue.
         */
        private com.pelvaro.tnpscommon.RatingViewModel value;
        /**
         * Returns null for a null model, so the caller stores null and the views get no listener,
         * rather than one holding a null target.
         */
        public OnClickListenerImpl setValue(com.pelvaro.tnpscommon.RatingViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        /**
         * Passes the tapped view through to the model. The same handler serves all six clickable
         * views.
         */
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onButtonPressed(arg0); 
        }
    }
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener editTextFeedbackandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Runs when the EditText's text changes, after the watcher set up in executeBindings is
        // attached. It copies the current text into the model's mFeedbackText.
        @Override
        public void onChange() {
            // Inverse of RatingViewModel.mFeedbackText.get()
            java.lang.String inverseEditTextFeedbackandroidTextRatingViewModelMFeedbackText = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(editTextFeedback);
            // RatingViewModel != null
            boolean ratingViewModelJavaLangObjectNull = false;
            // RatingViewModel.mFeedbackText != null
            boolean ratingViewModelMFeedbackTextJavaLangObjectNull = false;
            // RatingViewModel
            com.pelvaro.tnpscommon.RatingViewModel ratingViewModel = mRatingViewModel;
            // RatingViewModel.mFeedbackText
            androidx.databinding.ObservableField<java.lang.String> ratingViewModelMFeedbackText = null;



            // Nothing is written back when no model is bound, so typing then changes only the
            // EditText.
            ratingViewModelJavaLangObjectNull = (ratingViewModel) != (null);
            if (ratingViewModelJavaLangObjectNull) {


                // The field is read from the model current at this moment, not the one seen in the
                // last executeBindings pass.
                ratingViewModelMFeedbackText = ratingViewModel.mFeedbackText;

                ratingViewModelMFeedbackTextJavaLangObjectNull = (ratingViewModelMFeedbackText) != (null);
                if (ratingViewModelMFeedbackTextJavaLangObjectNull) {




                    // Setting the field raises a slot 8 change, which sets bit 0x100 and schedules
                    // a pass that writes the same text back into the EditText.
                    ratingViewModelMFeedbackText.set(((java.lang.String) (inverseEditTextFeedbackandroidTextRatingViewModelMFeedbackText)));
                }
            }
        }
    };
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
