package com.sylelin.manifest;

public final class R {
  private R() {}
}
