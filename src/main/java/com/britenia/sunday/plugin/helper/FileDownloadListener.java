/*
 * Provides a base okdownload listener that implements the trial-connection, connection, breakpoint
 * and block-fetch callbacks by only logging their names. The class is abstract, so subclasses must
 * supply the remaining DownloadListener methods, such as taskEnd, where the result of a download
 * is handled.
 */
package com.britenia.sunday.plugin.helper;

import android.util.Log;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.util.List;
import java.util.Map;

public abstract class FileDownloadListener implements DownloadListener {
  /**
   * One tag is shared by every callback, so the log shows only the order in which the callbacks
   * ran.
   */
  private static final String TAG = "FileDownloadListener";

  @Override
  public void taskStart(DownloadTask task) {
    Log.i(TAG, "taskStart");
  }

  @Override
  public void connectTrialStart(
          DownloadTask task, Map<String, List<String>> requestHeaderFields) {
    Log.i(TAG, "connectTrialStart");
  }

  @Override
  public void connectTrialEnd(
          DownloadTask task,
          int responseCode,
          Map<String, List<String>> responseHeaderFields) {
    Log.i(TAG, "connectTrialEnd");
  }

  @Override
  public void downloadFromBeginning(
          DownloadTask task,
          BreakpointInfo info,
          ResumeFailedCause cause) {
    // The ResumeFailedCause says why the breakpoint could not be resumed, but it is dropped here.
    Log.i(TAG, "downloadFromBeginning");
  }

  @Override
  public void downloadFromBreakpoint(
          DownloadTask task, BreakpointInfo info) {
    Log.i(TAG, "downloadFromBreakpoint");
  }

  /**
   * blockIndex is not logged, so lines from parallel blocks of one task cannot be told apart.
   */
  @Override
  public void connectStart(
          DownloadTask task,
          int blockIndex,
          Map<String, List<String>> requestHeaderFields) {
    Log.i(TAG, "connectStart");
  }

  @Override
  public void connectEnd(
          DownloadTask task,
          int blockIndex,
          int responseCode,
          Map<String, List<String>> responseHeaderFields) {
    Log.i(TAG, "connectEnd");
  }

  @Override
  public void fetchStart(
      DownloadTask task, int blockIndex, long contentLength) {
    Log.i(TAG, "fetchStart");
  }

  /**
   * This runs for each chunk received, so it can log many times per download. increaseBytes is the
   * change since the last call, not a running total.
   */
  @Override
  public void fetchProgress(
          DownloadTask task, int blockIndex, long increaseBytes) {
    Log.i(TAG, "fetchProgress");
  }

  @Override
  public void fetchEnd(
      DownloadTask task, int blockIndex, long contentLength) {
    Log.i(TAG, "fetchEnd");
  }
}
