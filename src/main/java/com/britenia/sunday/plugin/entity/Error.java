package com.britenia.sunday.plugin.entity;

/**
 * An error reported to callers: a code such as "DW_100" and its message.
 */
public class Error {
  private final String code;
  private final String message;

  /**
   * Both values are kept as given; null is neither checked nor replaced.
   */
  public Error(String code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
