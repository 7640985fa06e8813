/*
 * Connects the clickable views of the stamp layout to the matching StampDetailActivity methods
 * when constructed with the activity and its root view. Each listener is a
 * DebouncingOnClickListener, so taps in very quick succession produce one call, and
 * findRequiredView throws when any of the nine ids is missing from source.
 */
package jp.velrorio.android.stampdeco;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class StampDetailActivity_ViewBinding implements Unbinder {
  /**
   * source is the view searched for every id; the string argument of findRequiredView only names
   * the target in the error message.
   */
  public StampDetailActivity_ViewBinding(final StampDetailActivity target, View source) {
    View view;
    // The same local variable is reused for each view, since only the listener is attached and no
    // reference is kept.
    view = Utils.findRequiredView(source, R.id.btnSendContent, "method 'btnClickSendContent'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickSendContent();
      }
    });
    // Both arrows share one handler that receives the clicked view, so changeStamp can tell them
    // apart by id.
    view = Utils.findRequiredView(source, R.id.nextButton, "method 'btnClickChangeImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickChangeImage(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.prevButton, "method 'btnClickChangeImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickChangeImage(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.lineButton, "method 'btnClickLine'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickLine();
      }
    });
    view = Utils.findRequiredView(source, R.id.mailButton, "method 'btnClickMail'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickMail();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFavAdd, "method 'btnClickFavoriteAdd'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickFavoriteAdd();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFavRemove, "method 'btnClickFavoriteRemove'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickFavoriteRemove();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDownload, "method 'btnClickDownload'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickDownload();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnOtherClose, "method 'btnClickClose'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnClickClose();
      }
    });
  }

  /**
   * No views or listeners are stored in fields, so there is nothing to clear here.
   */
  @Override
  public void unbind() {
  }
}
