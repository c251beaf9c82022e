/*
 * Holds typed references to the views with ids in the activity_ima_login layout, so callers read
 * fields instead of searching the view tree. A caller gets an instance from inflate, which builds
 * the layout and passes its root to bind, or from bind directly on a view tree it already has.
 * bind looks up each required view in a fixed order. It either returns a fully populated binding
 * or throws, naming the first id it could not find, so no partly filled binding can exist.
 */
package com.ixririo.imaquickrecord.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ixririo.imaquickrecord.R;

/**
 * Implementing ViewBinding lets code that handles any binding reach the root view through getRoot.
 */
public final class ActivityImaLoginBinding implements ViewBinding {
  /**
   * Root of the inflated layout; it is private and reached only through getRoot, which returns it
   * typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field is final and non-null once a binding exists, because bind constructs
   * one only after every lookup has succeeded.
   */
  @NonNull
  public final MaterialButton btnClipboardFallback;

  @NonNull
  public final MaterialButton btnClipboardInWeb;

  @NonNull
  public final MaterialButton btnHideWeb;

  @NonNull
  public final MaterialButton btnOpenInWechat;

  @NonNull
  public final MaterialButton btnOpenInWechatFromWeb;

  @NonNull
  public final MaterialButton btnOpenKeyPage;

  @NonNull
  public final MaterialButton btnOpenLocalIma;

  @NonNull
  public final MaterialButton btnWebLoginSecondary;

  @NonNull
  public final ScrollView panelGuide;

  @NonNull
  public final LinearLayout panelWeb;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressBarGuide;

  @NonNull
  public final TextView tvAfterWechatHint;

  @NonNull
  public final TextView tvGuideBody;

  @NonNull
  public final TextView tvGuideTitle;

  @NonNull
  public final TextView tvLoginHint;

  @NonNull
  public final TextView tvLoginHintGuide;

  @NonNull
  public final WebView webView;

  /**
   * Private, so bind is the only way to create a binding; the constructor just stores views that
   * bind has already checked.
   */
  private ActivityImaLoginBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnClipboardFallback, @NonNull MaterialButton btnClipboardInWeb,
      @NonNull MaterialButton btnHideWeb, @NonNull MaterialButton btnOpenInWechat,
      @NonNull MaterialButton btnOpenInWechatFromWeb, @NonNull MaterialButton btnOpenKeyPage,
      @NonNull MaterialButton btnOpenLocalIma, @NonNull MaterialButton btnWebLoginSecondary,
      @NonNull ScrollView panelGuide, @NonNull LinearLayout panelWeb,
      @NonNull ProgressBar progressBar, @NonNull ProgressBar progressBarGuide,
      @NonNull TextView tvAfterWechatHint, @NonNull TextView tvGuideBody,
      @NonNull TextView tvGuideTitle, @NonNull TextView tvLoginHint,
      @NonNull TextView tvLoginHintGuide, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnClipboardFallback = btnClipboardFallback;
    this.btnClipboardInWeb = btnClipboardInWeb;
    this.btnHideWeb = btnHideWeb;
    this.btnOpenInWechat = btnOpenInWechat;
    this.btnOpenInWechatFromWeb = btnOpenInWechatFromWeb;
    this.btnOpenKeyPage = btnOpenKeyPage;
    this.btnOpenLocalIma = btnOpenLocalIma;
    this.btnWebLoginSecondary = btnWebLoginSecondary;
    this.panelGuide = panelGuide;
    this.panelWeb = panelWeb;
    this.progressBar = progressBar;
    this.progressBarGuide = progressBarGuide;
    this.tvAfterWechatHint = tvAfterWechatHint;
    this.tvGuideBody = tvGuideBody;
    this.tvGuideTitle = tvGuideTitle;
    this.tvLoginHint = tvLoginHint;
    this.tvLoginHintGuide = tvLoginHintGuide;
    this.webView = webView;
  }

  /**
   * The covariant return type gives callers a FrameLayout without a cast, while ViewBinding users
   * see a View.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the root gets no layout params from a parent.
   */
  @NonNull
  public static ActivityImaLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Setting attachToParent to true needs a non-null parent, because the root is then added with
   * parent.addView.
   */
  @NonNull
  public static ActivityImaLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, but passing parent still lets it build layout
    // params for the root. Attaching is done by hand below, so bind always receives the layout's
    // own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_ima_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImaLoginBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so that after a break the failure path can name the
    // view that was not found.
    int id;
    // A failed lookup breaks out of this labeled block to the throw after it, while full success
    // returns from inside. The code after the block therefore runs only on failure.
    missingId: {
      // Lookups run in this order, so when several views are absent only the first one is
      // reported.
      id = R.id.btnClipboardFallback;
      // findChildViewById searches the views below rootView and returns null when none of them has
      // this id.
      MaterialButton btnClipboardFallback = ViewBindings.findChildViewById(rootView, id);
      if (btnClipboardFallback == null) {
        break missingId;
      }

      id = R.id.btnClipboardInWeb;
      MaterialButton btnClipboardInWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnClipboardInWeb == null) {
        break missingId;
      }

      id = R.id.btnHideWeb;
      MaterialButton btnHideWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnHideWeb == null) {
        break missingId;
      }

      id = R.id.btnOpenInWechat;
      MaterialButton btnOpenInWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenInWechat == null) {
        break missingId;
      }

      id = R.id.btnOpenInWechatFromWeb;
      MaterialButton btnOpenInWechatFromWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenInWechatFromWeb == null) {
        break missingId;
      }

      id = R.id.btnOpenKeyPage;
      MaterialButton btnOpenKeyPage = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenKeyPage == null) {
        break missingId;
      }

      id = R.id.btnOpenLocalIma;
      MaterialButton btnOpenLocalIma = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenLocalIma == null) {
        break missingId;
      }

      id = R.id.btnWebLoginSecondary;
      MaterialButton btnWebLoginSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnWebLoginSecondary == null) {
        break missingId;
      }

      id = R.id.panelGuide;
      ScrollView panelGuide = ViewBindings.findChildViewById(rootView, id);
      if (panelGuide == null) {
        break missingId;
      }

      id = R.id.panelWeb;
      LinearLayout panelWeb = ViewBindings.findChildViewById(rootView, id);
      if (panelWeb == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressBarGuide;
      ProgressBar progressBarGuide = ViewBindings.findChildViewById(rootView, id);
      if (progressBarGuide == null) {
        break missingId;
      }

      id = R.id.tvAfterWechatHint;
      TextView tvAfterWechatHint = ViewBindings.findChildViewById(rootView, id);
      if (tvAfterWechatHint == null) {
        break missingId;
      }

      id = R.id.tvGuideBody;
      TextView tvGuideBody = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideBody == null) {
        break missingId;
      }

      id = R.id.tvGuideTitle;
      TextView tvGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGuideTitle == null) {
        break missingId;
      }

      id = R.id.tvLoginHint;
      TextView tvLoginHint = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginHint == null) {
        break missingId;
      }

      id = R.id.tvLoginHintGuide;
      TextView tvLoginHintGuide = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginHintGuide == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a FrameLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivityImaLoginBinding((FrameLayout) rootView, btnClipboardFallback,
          btnClipboardInWeb, btnHideWeb, btnOpenInWechat, btnOpenInWechatFromWeb, btnOpenKeyPage,
          btnOpenLocalIma, btnWebLoginSecondary, panelGuide, panelWeb, progressBar, progressBarGuide,
          tvAfterWechatHint, tvGuideBody, tvGuideTitle, tvLoginHint, tvLoginHintGuide, webView);
    }
    // getResourceName turns the int id into its full name. For example, if btnHideWeb is absent,
    // id still holds R.id.btnHideWeb and the message ends with
    // com.ixririo.imaquickrecord:id/btnHideWeb.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException whose text names the view, instead of
    // returning a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
