/*
 * Gives the settings screen typed, non-null references to the views in the activity_settings
 * layout: buttons, text inputs, radio choices, switches and status labels. inflate builds the
 * layout from its resource and passes the root to bind, and bind can also be called on an existing
 * view tree. bind looks up every required id in a fixed sequence and constructs the binding only
 * when all are present; the fields then stay fixed. The first id it cannot find ends the process
 * with an exception that names it.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.ixririo.imaquickrecord.R;

/**
 * Implementing ViewBinding lets code that handles bindings in general reach this screen's root
 * through getRoot.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The outer ScrollView is private and reached only through getRoot, unlike the views below,
   * which are public final fields.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * bind sets every public field to a view it found, so a caller can use these fields without null
   * checks.
   */
  @NonNull
  public final MaterialButton btnOpenAccessibility;

  @NonNull
  public final MaterialButton btnOpenKeyPage;

  @NonNull
  public final MaterialButton btnPasteCredentials;

  @NonNull
  public final MaterialButton btnPickKb;

  @NonNull
  public final MaterialButton btnRelogin;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnWechatLogin;

  /**
   * The binding only holds the three text inputs; reading or writing their text is left to the
   * caller.
   */
  @NonNull
  public final TextInputEditText etApiKey;

  @NonNull
  public final TextInputEditText etClientId;

  @NonNull
  public final TextInputEditText etKnowledgeBaseId;

  @NonNull
  public final LinearLayout layoutAdvanced;

  @NonNull
  public final RadioButton radioGraphic;

  /**
   * The group and its three radio buttons are separate fields. bind finds each one by its own id,
   * so all four ids must be present.
   */
  @NonNull
  public final RadioGroup radioPanelMode;

  @NonNull
  public final RadioButton radioStealth;

  @NonNull
  public final RadioButton radioUltra;

  @NonNull
  public final MaterialSwitch switchAutoUpload;

  @NonNull
  public final MaterialSwitch switchInternalAudio;

  @NonNull
  public final MaterialSwitch switchVolumeDouble;

  @NonNull
  public final TextView tvAdvancedToggle;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvInternalAudioHint;

  @NonNull
  public final TextView tvVolumeDoubleStatus;

  /**
   * Private, so instances come only from bind, after every view has been found. The constructor
   * does nothing except store the arguments.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnOpenAccessibility, @NonNull MaterialButton btnOpenKeyPage,
      @NonNull MaterialButton btnPasteCredentials, @NonNull MaterialButton btnPickKb,
      @NonNull MaterialButton btnRelogin, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnWechatLogin, @NonNull TextInputEditText etApiKey,
      @NonNull TextInputEditText etClientId, @NonNull TextInputEditText etKnowledgeBaseId,
      @NonNull LinearLayout layoutAdvanced, @NonNull RadioButton radioGraphic,
      @NonNull RadioGroup radioPanelMode, @NonNull RadioButton radioStealth,
      @NonNull RadioButton radioUltra, @NonNull MaterialSwitch switchAutoUpload,
      @NonNull MaterialSwitch switchInternalAudio, @NonNull MaterialSwitch switchVolumeDouble,
      @NonNull TextView tvAdvancedToggle, @NonNull TextView tvConnectionStatus,
      @NonNull TextView tvInternalAudioHint, @NonNull TextView tvVolumeDoubleStatus) {
    this.rootView = rootView;
    this.btnOpenAccessibility = btnOpenAccessibility;
    this.btnOpenKeyPage = btnOpenKeyPage;
    this.btnPasteCredentials = btnPasteCredentials;
    this.btnPickKb = btnPickKb;
    this.btnRelogin = btnRelogin;
    this.btnSave = btnSave;
    this.btnWechatLogin = btnWechatLogin;
    this.etApiKey = etApiKey;
    this.etClientId = etClientId;
    this.etKnowledgeBaseId = etKnowledgeBaseId;
    this.layoutAdvanced = layoutAdvanced;
    this.radioGraphic = radioGraphic;
    this.radioPanelMode = radioPanelMode;
    this.radioStealth = radioStealth;
    this.radioUltra = radioUltra;
    this.switchAutoUpload = switchAutoUpload;
    this.switchInternalAudio = switchInternalAudio;
    this.switchVolumeDouble = switchVolumeDouble;
    this.tvAdvancedToggle = tvAdvancedToggle;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvInternalAudioHint = tvInternalAudioHint;
    this.tvVolumeDoubleStatus = tvVolumeDoubleStatus;
  }

  /**
   * Returns the root typed as ScrollView, so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is neither attached nor given layout params from a
   * parent.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true needs a non-null parent, since the root is then passed to
   * parent.addView.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The last argument is always false. The parent only supplies layout params here, and the
    // returned view is the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching is done by hand after inflation, so the same root is attached and then bound.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the inflated root, so the lookups search this layout even when it has been
    // added to a larger parent.
    return bind(root);
  }

  /**
   * Works on any view tree built from this layout. It throws rather than returning null when a
   * required view is absent.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Records which id is being looked up, so the code after the block can report it once a lookup
    // fails.
    int id;
    // Any failed lookup breaks out of this labeled block and falls through to the throw below;
    // only full success returns from inside it.
    missingId: {
      // The lookups run in this fixed order, and the first absent id stops the sequence; later ids
      // are not checked.
      id = R.id.btnOpenAccessibility;
      // findChildViewById returns null when no view under rootView carries the id, and that null
      // triggers the break.
      MaterialButton btnOpenAccessibility = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenAccessibility == null) {
        break missingId;
      }

      id = R.id.btnOpenKeyPage;
      MaterialButton btnOpenKeyPage = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenKeyPage == null) {
        break missingId;
      }

      id = R.id.btnPasteCredentials;
      MaterialButton btnPasteCredentials = ViewBindings.findChildViewById(rootView, id);
      if (btnPasteCredentials == null) {
        break missingId;
      }

      id = R.id.btnPickKb;
      MaterialButton btnPickKb = ViewBindings.findChildViewById(rootView, id);
      if (btnPickKb == null) {
        break missingId;
      }

      id = R.id.btnRelogin;
      MaterialButton btnRelogin = ViewBindings.findChildViewById(rootView, id);
      if (btnRelogin == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnWechatLogin;
      MaterialButton btnWechatLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnWechatLogin == null) {
        break missingId;
      }

      id = R.id.etApiKey;
      TextInputEditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.etClientId;
      TextInputEditText etClientId = ViewBindings.findChildViewById(rootView, id);
      if (etClientId == null) {
        break missingId;
      }

      id = R.id.etKnowledgeBaseId;
      TextInputEditText etKnowledgeBaseId = ViewBindings.findChildViewById(rootView, id);
      if (etKnowledgeBaseId == null) {
        break missingId;
      }

      id = R.id.layoutAdvanced;
      LinearLayout layoutAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (layoutAdvanced == null) {
        break missingId;
      }

      id = R.id.radioGraphic;
      RadioButton radioGraphic = ViewBindings.findChildViewById(rootView, id);
      if (radioGraphic == null) {
        break missingId;
      }

      id = R.id.radioPanelMode;
      RadioGroup radioPanelMode = ViewBindings.findChildViewById(rootView, id);
      if (radioPanelMode == null) {
        break missingId;
      }

      id = R.id.radioStealth;
      RadioButton radioStealth = ViewBindings.findChildViewById(rootView, id);
      if (radioStealth == null) {
        break missingId;
      }

      id = R.id.radioUltra;
      RadioButton radioUltra = ViewBindings.findChildViewById(rootView, id);
      if (radioUltra == null) {
        break missingId;
      }

      id = R.id.switchAutoUpload;
      MaterialSwitch switchAutoUpload = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoUpload == null) {
        break missingId;
      }

      id = R.id.switchInternalAudio;
      MaterialSwitch switchInternalAudio = ViewBindings.findChildViewById(rootView, id);
      if (switchInternalAudio == null) {
        break missingId;
      }

      id = R.id.switchVolumeDouble;
      MaterialSwitch switchVolumeDouble = ViewBindings.findChildViewById(rootView, id);
      if (switchVolumeDouble == null) {
        break missingId;
      }

      id = R.id.tvAdvancedToggle;
      TextView tvAdvancedToggle = ViewBindings.findChildViewById(rootView, id);
      if (tvAdvancedToggle == null) {
        break missingId;
      }

      id = R.id.tvConnectionStatus;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tvInternalAudioHint;
      TextView tvInternalAudioHint = ViewBindings.findChildViewById(rootView, id);
      if (tvInternalAudioHint == null) {
        break missingId;
      }

      id = R.id.tvVolumeDoubleStatus;
      TextView tvVolumeDoubleStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVolumeDoubleStatus == null) {
        break missingId;
      }

      // The root is cast to ScrollView; a layout whose root is another type fails here with a
      // ClassCastException.
      return new ActivitySettingsBinding((ScrollView) rootView, btnOpenAccessibility,
          btnOpenKeyPage, btnPasteCredentials, btnPickKb, btnRelogin, btnSave, btnWechatLogin,
          etApiKey, etClientId, etKnowledgeBaseId, layoutAdvanced, radioGraphic, radioPanelMode,
          radioStealth, radioUltra, switchAutoUpload, switchInternalAudio, switchVolumeDouble,
          tvAdvancedToggle, tvConnectionStatus, tvInternalAudioHint, tvVolumeDoubleStatus);
    }
    // Example: if etClientId is absent, the seven button lookups and etApiKey succeed, id holds
    // R.id.etClientId at the break, and the message ends with
    // com.ixririo.imaquickrecord:id/etClientId.
    String missingId = rootView.getResources().getResourceName(id);
    // The absent view is reported by its resource name inside a NullPointerException, so no
    // binding with a missing field is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
