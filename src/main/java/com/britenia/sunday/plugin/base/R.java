package com.britenia.sunday.plugin.base;

public final class R {

  private R() {
  }
}
