package ru.bralevia;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int wave = 2130968595;

    private drawable() {}
  }

  public static final class font {
    public static int inter = 2131034112;

    private font() {}
  }

  public static final class xml {
    public static int network = 2131492864;

    private xml() {}
  }
}
