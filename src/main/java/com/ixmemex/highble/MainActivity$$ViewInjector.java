/*
 * Binds the views of MainActivity's layout to its fields and wires three click handlers, as a
 * generated Butter Knife injector. inject looks up each id in source through the Finder, casts it
 * to the field's declared type and stores it on target. reset nulls the same fields so the
 * activity stops holding the views. MainActivity.onCreate runs inject through
 * ButterKnife.inject(this) after setContentView, which the lookups need in order to find the ids.
 */
package com.ixmemex.highble;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class MainActivity$$ViewInjector<T extends com.ixmemex.highble.MainActivity> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required: the description string, such as "field 'io1ET'", names the field in
   * the error Butter Knife raises when the id is missing from the layout, so the layout and the
   * fields must change together.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.io1ET, "field 'io1ET'");
    target.io1ET = finder.castView(view, R.id.io1ET, "field 'io1ET'");
    view = finder.findRequiredView(source, R.id.io2ET, "field 'io2ET'");
    target.io2ET = finder.castView(view, R.id.io2ET, "field 'io2ET'");
    view = finder.findRequiredView(source, R.id.adc1ET, "field 'adc1ET'");
    target.adc1ET = finder.castView(view, R.id.adc1ET, "field 'adc1ET'");
    view = finder.findRequiredView(source, R.id.adc2ET, "field 'adc2ET'");
    target.adc2ET = finder.castView(view, R.id.adc2ET, "field 'adc2ET'");
    view = finder.findRequiredView(source, R.id.temET, "field 'temET'");
    target.temET = finder.castView(view, R.id.temET, "field 'temET'");
    view = finder.findRequiredView(source, R.id.humT, "field 'humT'");
    target.humT = finder.castView(view, R.id.humT, "field 'humT'");
    view = finder.findRequiredView(source, R.id.dataR, "field 'dataR'");
    target.dataR = finder.castView(view, R.id.dataR, "field 'dataR'");
    view = finder.findRequiredView(source, R.id.ele1St, "field 'ele1St'");
    target.ele1St = finder.castView(view, R.id.ele1St, "field 'ele1St'");
    view = finder.findRequiredView(source, R.id.ele2St, "field 'ele2St'");
    target.ele2St = finder.castView(view, R.id.ele2St, "field 'ele2St'");
    view = finder.findRequiredView(source, R.id.time1on, "field 'time1on'");
    target.time1on = finder.castView(view, R.id.time1on, "field 'time1on'");
    view = finder.findRequiredView(source, R.id.time1off, "field 'time1off'");
    target.time1off = finder.castView(view, R.id.time1off, "field 'time1off'");
    view = finder.findRequiredView(source, R.id.time2on, "field 'time2on'");
    target.time2on = finder.castView(view, R.id.time2on, "field 'time2on'");
    view = finder.findRequiredView(source, R.id.time2off, "field 'time2off'");
    target.time2off = finder.castView(view, R.id.time2off, "field 'time2off'");
    view = finder.findRequiredView(source, R.id.allSt, "field 'allSt'");
    target.allSt = finder.castView(view, R.id.allSt, "field 'allSt'");
    view = finder.findRequiredView(source, R.id.switchR, "field 'switchR'");
    target.switchR = finder.castView(view, R.id.switchR, "field 'switchR'");
    // This view becomes both a field and a click source, so its description names the field and
    // the handler method.
    view = finder.findRequiredView(source, R.id.switchTV, "field 'switchTV' and method 'onViewClicked'");
    target.switchTV = finder.castView(view, R.id.switchTV, "field 'switchTV'");
    // DebouncingOnClickListener filters rapid repeated clicks before calling doClick. switchTV and
    // dataTV both reach the View overload of onViewClicked, which tells them apart by the view's
    // id.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.dataTV, "field 'dataTV' and method 'onViewClicked'");
    target.dataTV = finder.castView(view, R.id.dataTV, "field 'dataTV'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onViewClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scanTV, "field 'scanTV' and method 'onViewClicked'");
    target.scanTV = finder.castView(view, R.id.scanTV, "field 'scanTV'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // scanTV maps to the no-argument onViewClicked overload, so the clicked view is not
          // passed on.
          target.onViewClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.activity_main, "field 'activityMain'");
    target.activityMain = finder.castView(view, R.id.activity_main, "field 'activityMain'");
  }

  /**
   * Clears every field set in inject, including those that also got a listener; the listeners
   * themselves stay attached to the views.
   */
  @Override public void reset(T target) {
    target.io1ET = null;
    target.io2ET = null;
    target.adc1ET = null;
    target.adc2ET = null;
    target.temET = null;
    target.humT = null;
    target.dataR = null;
    target.ele1St = null;
    target.ele2St = null;
    target.time1on = null;
    target.time1off = null;
    target.time2on = null;
    target.time2off = null;
    target.allSt = null;
    target.switchR = null;
    target.switchTV = null;
    target.dataTV = null;
    target.scanTV = null;
    target.activityMain = null;
  }
}
