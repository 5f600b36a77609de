package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130968620;
    public static final int font = 2130969061;
    public static final int fontProviderAuthority = 2130969063;
    public static final int fontProviderCerts = 2130969064;
    public static final int fontProviderFetchStrategy = 2130969066;
    public static final int fontProviderFetchTimeout = 2130969067;
    public static final int fontProviderPackage = 2130969068;
    public static final int fontProviderQuery = 2130969069;
    public static final int fontStyle = 2130969071;
    public static final int fontVariationSettings = 2130969072;
    public static final int fontWeight = 2130969073;
    public static final int ttcIndex = 2130969720;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131100447;
    public static final int notification_icon_bg_color = 2131100449;
    public static final int ripple_material_light = 2131100461;
    public static final int secondary_text_default_material_light = 2131100469;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165274;
    public static final int compat_button_inset_vertical_material = 2131165275;
    public static final int compat_button_padding_horizontal_material = 2131165276;
    public static final int compat_button_padding_vertical_material = 2131165277;
    public static final int compat_control_corner_material = 2131165278;
    public static final int compat_notification_large_icon_max_height = 2131165279;
    public static final int compat_notification_large_icon_max_width = 2131165280;
    public static final int notification_action_icon_size = 2131165971;
    public static final int notification_action_text_size = 2131165972;
    public static final int notification_big_circle_margin = 2131165973;
    public static final int notification_content_margin_start = 2131165974;
    public static final int notification_large_icon_height = 2131165975;
    public static final int notification_large_icon_width = 2131165976;
    public static final int notification_main_column_padding_top = 2131165977;
    public static final int notification_media_narrow_margin = 2131165978;
    public static final int notification_right_icon_size = 2131165979;
    public static final int notification_right_side_padding_top = 2131165980;
    public static final int notification_small_icon_background_padding = 2131165981;
    public static final int notification_small_icon_size_as_large = 2131165982;
    public static final int notification_subtext_size = 2131165983;
    public static final int notification_top_pad = 2131165984;
    public static final int notification_top_pad_large_text = 2131165985;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131231023;
    public static final int notification_bg = 2131231024;
    public static final int notification_bg_low = 2131231025;
    public static final int notification_bg_low_normal = 2131231026;
    public static final int notification_bg_low_pressed = 2131231027;
    public static final int notification_bg_normal = 2131231028;
    public static final int notification_bg_normal_pressed = 2131231029;
    public static final int notification_icon_background = 2131231030;
    public static final int notification_template_icon_bg = 2131231032;
    public static final int notification_template_icon_low_bg = 2131231033;
    public static final int notification_tile_bg = 2131231034;
    public static final int notify_panel_notification_icon_bg = 2131231035;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131296413;
    public static final int action_divider = 2131296415;
    public static final int action_image = 2131296416;
    public static final int action_text = 2131296422;
    public static final int actions = 2131296423;
    public static final int async = 2131296436;
    public static final int blocking = 2131296445;
    public static final int chronometer = 2131296464;
    public static final int forever = 2131296543;
    public static final int icon = 2131296560;
    public static final int icon_group = 2131296561;
    public static final int info = 2131296568;
    public static final int italic = 2131296571;
    public static final int line1 = 2131296582;
    public static final int line3 = 2131296583;
    public static final int normal = 2131296659;
    public static final int notification_background = 2131296660;
    public static final int notification_main_column = 2131296661;
    public static final int notification_main_column_container = 2131296662;
    public static final int right_icon = 2131296706;
    public static final int right_side = 2131296707;
    public static final int tag_transition_group = 2131296777;
    public static final int tag_unhandled_key_event_manager = 2131296778;
    public static final int tag_unhandled_key_listeners = 2131296779;
    public static final int text = 2131296781;
    public static final int text2 = 2131296782;
    public static final int time = 2131296797;
    public static final int title = 2131296798;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131361862;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131492973;
    public static final int notification_action_tombstone = 2131492974;
    public static final int notification_template_custom_big = 2131492977;
    public static final int notification_template_icon_group = 2131492978;
    public static final int notification_template_part_chronometer = 2131492979;
    public static final int notification_template_part_time = 2131492980;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131820855;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131886546;
    public static final int TextAppearance_Compat_Notification_Info = 2131886547;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131886548;
    public static final int TextAppearance_Compat_Notification_Time = 2131886549;
    public static final int TextAppearance_Compat_Notification_Title = 2131886550;
    public static final int Widget_Compat_NotificationActionContainer = 2131886915;
    public static final int Widget_Compat_NotificationActionText = 2131886916;

    private style() {}
  }

  public static final class styleable {
    public static final int ColorStateListItem_alpha = 3;
    public static final int ColorStateListItem_android_alpha = 1;
    public static final int ColorStateListItem_android_color = 0;
    public static final int ColorStateListItem_android_lStar = 2;
    public static final int ColorStateListItem_lStar = 4;
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFallbackQuery = 2;
    public static final int FontFamily_fontProviderFetchStrategy = 3;
    public static final int FontFamily_fontProviderFetchTimeout = 4;
    public static final int FontFamily_fontProviderPackage = 5;
    public static final int FontFamily_fontProviderQuery = 6;
    public static final int FontFamily_fontProviderSystemFontFamily = 7;
    public static final int GradientColorItem_android_color = 0;
    public static final int GradientColorItem_android_offset = 1;
    public static final int GradientColor_android_centerColor = 7;
    public static final int GradientColor_android_centerX = 3;
    public static final int GradientColor_android_centerY = 4;
    public static final int GradientColor_android_endColor = 1;
    public static final int GradientColor_android_endX = 10;
    public static final int GradientColor_android_endY = 11;
    public static final int GradientColor_android_gradientRadius = 5;
    public static final int GradientColor_android_startColor = 0;
    public static final int GradientColor_android_startX = 8;
    public static final int GradientColor_android_startY = 9;
    public static final int GradientColor_android_tileMode = 6;
    public static final int GradientColor_android_type = 2;
    public static final int[] ColorStateListItem = {
      16843173, 16843551, 16844359, 2130968620, 2130969162
    };
    public static final int[] FontFamily = {
      2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070
    };
    public static final int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130969061, 2130969071, 2130969072,
      2130969073, 2130969720
    };
    public static final int[] GradientColor = {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
      16844048, 16844049, 16844050, 16844051
    };
    public static final int[] GradientColorItem = {16843173, 16844052};

    private styleable() {}
  }
}
