package com.rensavo.inapp;

public final class R {
  private R() {}
}
