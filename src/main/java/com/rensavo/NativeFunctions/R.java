package com.rensavo.NativeFunctions;

public final class R {
  private R() {}

  public static final class id {
    public static int menu_item_share = 2131230863;

    private id() {}
  }

  public static final class menu {
    public static int share_menu = 2131492864;

    private menu() {}
  }

  public static final class xml {
    public static int file_paths = 2131886081;

    private xml() {}
  }
}
