/*
 * Connects ReminderActivity's layout to its members. It finds each required view by id, casts the
 * message and contacts views into their fields, and wires the picker and save buttons to
 * openContactPicker and saveReminder. The quoted descriptions name the target member in
 * ButterKnife's error if a view is absent.
 */
package com.velnenor.camera.addon.livefromsonyxperia.view;

import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.velnenor.camera.addon.livefromsonyxperia.R;

@SuppressWarnings("UnusedDeclaration")
public class ReminderActivity$$ViewBinder<T extends ReminderActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.reminder_message, "field 'mMessageEditText'");
    target.mMessageEditText = finder.castView(view, R.id.reminder_message, "field 'mMessageEditText'");
    view = finder.findRequiredView(source, R.id.reminder_autocomplete_contacts, "field 'mContactsAutoComplete'");
    target.mContactsAutoComplete = finder.castView(view, R.id.reminder_autocomplete_contacts, "field 'mContactsAutoComplete'");
    view = finder.findRequiredView(source, R.id.reminder_contacts_picker, "method 'openContactPicker'");
    // A debouncing listener drops further taps that arrive before the current one is handled, so
    // rapid taps fire the picker once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.openContactPicker(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.reminder_save_btn, "method 'saveReminder'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.saveReminder(p0);
      }
    });
  }

  /**
   * Only the two fields are cleared; the click listeners stay on their views.
   */
  @Override public void unbind(T target) {
    target.mMessageEditText = null;
    target.mContactsAutoComplete = null;
  }
}
