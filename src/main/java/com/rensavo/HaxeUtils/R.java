package com.rensavo.HaxeUtils;

public final class R {
  private R() {}
}
