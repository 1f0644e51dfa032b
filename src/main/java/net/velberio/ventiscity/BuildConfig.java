package net.velberio.ventiscity;

public final class BuildConfig {
  public static final String VERSION_NAME = "5.12.43";
}
