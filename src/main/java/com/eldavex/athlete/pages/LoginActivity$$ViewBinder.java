/*
 * Wires LoginActivity's views to its fields. bind looks up each view in source by id through the
 * Finder, casts it to the field's type, and attaches click handlers to the login and
 * password-reset buttons. unbind clears the same nine fields, so the activity holds no views after
 * it.
 */
package com.eldavex.athlete.pages;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.eldavex.athlete.R;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, so a missing id fails binding with an error built from the
   * field description string. The logo and progress fields are plain View and skip the cast.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.logo, "field 'mLogoView'");
    target.mLogoView = view;
    view = finder.findRequiredView(source, R.id.username, "field 'mUsernameView'");
    target.mUsernameView = finder.castView(view, R.id.username, "field 'mUsernameView'");
    view = finder.findRequiredView(source, R.id.password, "field 'mPasswordView'");
    target.mPasswordView = finder.castView(view, R.id.password, "field 'mPasswordView'");
    view = finder.findRequiredView(source, R.id.login_progress, "field 'mProgressView'");
    target.mProgressView = view;
    view = finder.findRequiredView(source, R.id.login_button, "field 'mLoginButton' and method 'generateAuthCode'");
    target.mLoginButton = finder.castView(view, R.id.login_button, "field 'mLoginButton'");
    // DebouncingOnClickListener drops clicks that come too close after the previous one before
    // calling the target method, so a fast double tap runs generateAuthCode once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.generateAuthCode();
      }
    });
    view = finder.findRequiredView(source, R.id.remember_me, "field 'mRememberCheckbox'");
    target.mRememberCheckbox = finder.castView(view, R.id.remember_me, "field 'mRememberCheckbox'");
    view = finder.findRequiredView(source, R.id.extra_label, "field 'mLabelView'");
    target.mLabelView = finder.castView(view, R.id.extra_label, "field 'mLabelView'");
    view = finder.findRequiredView(source, R.id.password_reset_button, "field 'mPasswordResetButton' and method 'resetPassword'");
    target.mPasswordResetButton = finder.castView(view, R.id.password_reset_button, "field 'mPasswordResetButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.resetPassword();
      }
    });
    view = finder.findRequiredView(source, R.id.version, "field 'mVersionView'");
    target.mVersionView = finder.castView(view, R.id.version, "field 'mVersionView'");
  }

  /**
   * Sets back to null each field that bind assigned.
   */
  @Override public void unbind(T target) {
    target.mLogoView = null;
    target.mUsernameView = null;
    target.mPasswordView = null;
    target.mProgressView = null;
    target.mLoginButton = null;
    target.mRememberCheckbox = null;
    target.mLabelView = null;
    target.mPasswordResetButton = null;
    target.mVersionView = null;
  }
}
