package com.rensavo.AndroidSound;

public final class R {
  private R() {}
}
