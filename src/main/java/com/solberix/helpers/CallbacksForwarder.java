/*
 * Passes success and failure on to the callbacks the holder has at the moment of each call, so
 * changing the holder's field redirects later calls.
 */
package com.solberix.helpers;

import com.solberix.interfaces.CometchatCallbacks;

class CallbacksForwarder implements CometchatCallbacks {
  final CallbacksHolder helper;

    CallbacksForwarder(CallbacksHolder holder) {
    this.helper = holder;
  }

  public void successCallback() {
    helper.callbacks.successCallback();
  }

  public void failCallback() {
    helper.callbacks.failCallback();
  }
}
