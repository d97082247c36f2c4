/*
 * Confirmation prompt for a manual cleanup. onCreateView inflates a modal prompt with two visible
 * buttons, Yes and a cancel button labelled No, plus an information label and button; onResume
 * builds the description from the enabled reset options. Yes hands control to the host activity
 * through PositiveButtonCallback, the cancel button finishes the activity, and both record a usage
 * event. Tapping the information label or button fades both out and then fades the description in.
 */
package com.norletor.cleanup.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norletor.cleanup.R;
import com.norletor.cleanup.model.CleanUpModel;
import com.norletor.cleanup.utils.Utils;
import com.norletor.commonframework.FontUtils;
import com.norletor.commonframework.iqpro.SMARTIQProManager;
import com.norletor.kappiq.analytics.MixPanelWrapper;

public class CleanUPFragment extends Fragment implements View.OnClickListener {
   private static final String TAG = "CleanUPFragment";

   /**
    * Set in onActivityCreated by casting the host activity, so a host that doesn't implement
    * PositiveButtonCallback fails there with a ClassCastException.
    */
   private PositiveButtonCallback callback;

   private TextView informationTextView;
   private TextView descriptionHeadTextView;
   private TextView descriptionTextView;
   private ImageButton informationBtn;
   /**
    * Both animations keep their final alpha, so faded-out views stay invisible while still taking
    * their layout space.
    */
   Animation fadeIn;
   Animation fadeOut;

   /**
    * Reported in the usage event as whether help was opened before the user chose.
    */
   private boolean isInformationButtonClicked = false;

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // fade in animation.
      fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setDuration(300);
      fadeIn.setFillAfter(true);

      // fade out animation.
      fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setDuration(300);
      fadeOut.setFillAfter(true);
      fadeOut.setAnimationListener(new Animation.AnimationListener() {
         @Override public void onAnimationStart(Animation animation) {
         }

         // The description appears only after the information controls have faded, and those
         // controls are made unclickable so the fade can't be started again.
         @Override public void onAnimationEnd(Animation animation) {
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.startAnimation(fadeIn);
            descriptionHeadTextView.setVisibility(View.VISIBLE);
            descriptionHeadTextView.startAnimation(fadeIn);
            informationBtn.setClickable(false);
            informationTextView.setClickable(false);
         }

         @Override public void onAnimationRepeat(Animation animation) {
         }
      });
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cleanup, container, false);

      // With attachToRoot true the returned view is the container itself, whose layout params are
      // then centred within its RelativeLayout parent.
      View modalPromptView = inflater.inflate(R.layout.new_modal_prompt_view, rootView.findViewById(R.id.linear_layout_container), true);
      RelativeLayout.LayoutParams promptLayoutParams = (RelativeLayout.LayoutParams) modalPromptView.getLayoutParams();
      promptLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      modalPromptView.setLayoutParams(promptLayoutParams);
      View button = modalPromptView.findViewById(R.id.prompt_button_yes);
      ((Button) button).setText(getResources().getString(R.string.yes));
      button.setOnClickListener(this);
      // The cancel button is relabelled No and the prompt's own no button is hidden below, leaving
      // two choices.
      button = modalPromptView.findViewById(R.id.prompt_button_cancel);
      button.setOnClickListener(this);
      ((Button) button).setText(getResources().getString(R.string.no));
      button = modalPromptView.findViewById(R.id.prompt_button_no);
      button.setVisibility(View.GONE);
      TextView promptText = modalPromptView.findViewById(R.id.prompt_body_text);
      Typeface amaticScFont = FontUtils.getHandwritingTypeface();
      promptText.setTypeface(amaticScFont);
      promptText.setTextColor(getResources().getColor(R.color.white));
      promptText.setText(R.string.clean_up_dialog_title);

      informationTextView = rootView.findViewById(R.id.information_label);
      informationTextView.setOnClickListener(this);
      informationBtn = rootView.findViewById(R.id.infobtn);
      informationBtn.setOnClickListener(this);

      descriptionHeadTextView = rootView.findViewById(R.id.description_of_cleanup_head);
      descriptionTextView = rootView.findViewById(R.id.description_of_cleanup);
      return rootView;
   }

   @Override public void onResume() {
      super.onResume();
      CleanUpModel cleanUpModel = new CleanUpModel(getActivity(), false);
      StringBuilder cleanUpDescString = new StringBuilder();
      boolean hasDesc = false;
      // The browser line needs both the browser enabled and its reset turned on.
      if (Utils.isBrowserEnabled(getActivity())) {
         if (cleanUpModel.isBrowserResetEnabled()) {
            cleanUpDescString.append(getResources().getString(R.string.clean_app_description_part2));
            cleanUpDescString.append("\n");
            hasDesc = true;
         }
      }
      if (cleanUpModel.isOtherAppResetEnabled()) {
         cleanUpDescString.append(getResources().getString(R.string.clean_app_description_part3));
         cleanUpDescString.append("\n");
         cleanUpDescString.append(getResources().getString(R.string.clean_app_description_part4));
         cleanUpDescString.append("\n");
         hasDesc = true;
      }

      SMARTIQProManager smartIQProManager = new SMARTIQProManager(getActivity());
      // Every part but part6 ends with a newline; e.g. with only the other-app reset on, the text
      // is part3 then part4, each followed by a newline.
      if (cleanUpModel.isLauncherProRestoreEnabled() && smartIQProManager.checkIQProLauncherEnabled()) {
         cleanUpDescString.append(getResources().getString(R.string.clean_app_description_part5));
         cleanUpDescString.append("\n");
         cleanUpDescString.append(getResources().getString(R.string.clean_app_description_part6));
         hasDesc = true;
      }
      // With nothing to describe, the information controls are hidden, so an empty description is
      // never revealed.
      if (hasDesc) {
         descriptionTextView.setText(cleanUpDescString.toString());
         informationTextView.setVisibility(View.VISIBLE);
         informationBtn.setVisibility(View.VISIBLE);
      } else {
         informationTextView.setVisibility(View.GONE);
         informationBtn.setVisibility(View.GONE);
      }

   }

   @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      Log.d(TAG, "on activity created");
      callback = (PositiveButtonCallback) getActivity();
   }

   @Override public void onAttach(Context context) {
      super.onAttach(context);
   }

   @Override public void onDetach() {
      super.onDetach();
   }

   @Override public void onClick(View view) {
      int viewId = view.getId();
      if (viewId == R.id.prompt_button_yes) {
         // user confirmed the manual cleanup
         Log.d(TAG, "Button clicked yes");
         callback.onPositiveButtonClicked();
         // Sent after the callback has committed the process fragment; canceledByUser false
         // records a confirmation.
         sendMetric(false);
      }

      if (viewId == R.id.prompt_button_cancel) {
         // close the dialog on cancel
         Log.d(TAG, "button clicked cancel");

         sendMetric(true);

         // Finishing ends the flow without any cleanup.
         getActivity().finish();
      }
      //Information btn clicked
      if ((viewId == R.id.infobtn) || (viewId == R.id.information_label)) {
         Log.d(TAG, "information label clicked");
         informationTextView.startAnimation(fadeOut);
         informationBtn.startAnimation(fadeOut);
         // Only the flag changes here; fadeOut's end listener shows the description.
         isInformationButtonClicked = true;
      }
   }

   private void sendMetric(boolean canceledByUser) {
      // Every event from this prompt is tagged as manual, with whether help was opened and whether
      // the user cancelled.
      MixPanelWrapper.track(getActivity(),
            R.string.mpevent_cleanup_invoked,
            Pair.create(R.string.mp_param_how,
                  getResources().getString(R.string.mp_param_how_val_manually)),
            Pair.create(R.string.mp_param_help_invoked, isInformationButtonClicked),
            Pair.create(R.string.mp_param_canceled_by_user, canceledByUser));
   }

   public interface PositiveButtonCallback {
      void onPositiveButtonClicked();
   }
}
