package androidx.viewpager;

public final class R {
   private R() {
   }

   public static final class attr {
      public static int alpha = 2130837545;
      public static int font = 2130837640;
      public static int fontProviderAuthority = 2130837642;
      public static int fontProviderCerts = 2130837643;
      public static int fontProviderFetchStrategy = 2130837645;
      public static int fontProviderFetchTimeout = 2130837646;
      public static int fontProviderPackage = 2130837647;
      public static int fontProviderQuery = 2130837648;
      public static int fontStyle = 2130837650;
      public static int fontVariationSettings = 2130837651;
      public static int fontWeight = 2130837652;
      public static int ttcIndex = 2130837807;

      private attr() {
      }
   }

   public static final class color {
      public static int notification_action_color_filter = 2130968640;
      public static int notification_icon_bg_color = 2130968641;
      public static int ripple_material_light = 2130968651;
      public static int secondary_text_default_material_light = 2130968653;

      private color() {
      }
   }

   public static final class dimen {
      public static int compat_button_inset_horizontal_material = 2131034190;
      public static int compat_button_inset_vertical_material = 2131034191;
      public static int compat_button_padding_horizontal_material = 2131034192;
      public static int compat_button_padding_vertical_material = 2131034193;
      public static int compat_control_corner_material = 2131034194;
      public static int compat_notification_large_icon_max_height = 2131034195;
      public static int compat_notification_large_icon_max_width = 2131034196;
      public static int notification_action_icon_size = 2131034206;
      public static int notification_action_text_size = 2131034207;
      public static int notification_big_circle_margin = 2131034208;
      public static int notification_content_margin_start = 2131034209;
      public static int notification_large_icon_height = 2131034210;
      public static int notification_large_icon_width = 2131034211;
      public static int notification_main_column_padding_top = 2131034212;
      public static int notification_media_narrow_margin = 2131034213;
      public static int notification_right_icon_size = 2131034214;
      public static int notification_right_side_padding_top = 2131034215;
      public static int notification_small_icon_background_padding = 2131034216;
      public static int notification_small_icon_size_as_large = 2131034217;
      public static int notification_subtext_size = 2131034218;
      public static int notification_top_pad = 2131034219;
      public static int notification_top_pad_large_text = 2131034220;

      private dimen() {
      }
   }

   public static final class drawable {
      public static int notification_action_background = 2131099834;
      public static int notification_bg = 2131099835;
      public static int notification_bg_low = 2131099836;
      public static int notification_bg_low_normal = 2131099837;
      public static int notification_bg_low_pressed = 2131099838;
      public static int notification_bg_normal = 2131099839;
      public static int notification_bg_normal_pressed = 2131099840;
      public static int notification_icon_background = 2131099841;
      public static int notification_template_icon_bg = 2131099843;
      public static int notification_template_icon_low_bg = 2131099844;
      public static int notification_tile_bg = 2131099845;
      public static int notify_panel_notification_icon_bg = 2131099846;

      private drawable() {
      }
   }

   public static final class id {
      public static int action_container = 2131165230;
      public static int action_divider = 2131165232;
      public static int action_image = 2131165233;
      public static int action_text = 2131165239;
      public static int actions = 2131165240;
      public static int async = 2131165251;
      public static int blocking = 2131165254;
      public static int chronometer = 2131165261;
      public static int forever = 2131165288;
      public static int icon = 2131165295;
      public static int icon_group = 2131165296;
      public static int info = 2131165299;
      public static int italic = 2131165302;
      public static int line1 = 2131165304;
      public static int line3 = 2131165305;
      public static int normal = 2131165315;
      public static int notification_background = 2131165316;
      public static int notification_main_column = 2131165317;
      public static int notification_main_column_container = 2131165318;
      public static int right_icon = 2131165328;
      public static int right_side = 2131165329;
      public static int tag_transition_group = 2131165417;
      public static int tag_unhandled_key_event_manager = 2131165418;
      public static int tag_unhandled_key_listeners = 2131165419;
      public static int text = 2131165421;
      public static int text2 = 2131165422;
      public static int time = 2131165425;
      public static int title = 2131165426;

      private id() {
      }
   }

   public static final class integer {
      public static int status_bar_notification_info_maxnum = 2131230725;

      private integer() {
      }
   }

   public static final class layout {
      public static int notification_action = 2131361823;
      public static int notification_action_tombstone = 2131361824;
      public static int notification_template_custom_big = 2131361825;
      public static int notification_template_icon_group = 2131361826;
      public static int notification_template_part_chronometer = 2131361827;
      public static int notification_template_part_time = 2131361828;

      private layout() {
      }
   }

   public static final class string {
      public static int status_bar_notification_info_overflow = 2131492986;

      private string() {
      }
   }

   public static final class style {
      public static int TextAppearance_Compat_Notification = 2131558640;
      public static int TextAppearance_Compat_Notification_Info = 2131558641;
      public static int TextAppearance_Compat_Notification_Line2 = 2131558642;
      public static int TextAppearance_Compat_Notification_Time = 2131558643;
      public static int TextAppearance_Compat_Notification_Title = 2131558644;
      public static int Widget_Compat_NotificationActionContainer = 2131558752;
      public static int Widget_Compat_NotificationActionText = 2131558753;

      private style() {
      }
   }

   public static final class styleable {
      public static int ColorStateListItem_alpha = 3;
      public static int ColorStateListItem_android_alpha = 1;
      public static int ColorStateListItem_android_color;
      public static int ColorStateListItem_android_lStar = 2;
      public static int ColorStateListItem_lStar = 4;
      public static int FontFamilyFont_android_font;
      public static int FontFamilyFont_android_fontStyle = 2;
      public static int FontFamilyFont_android_fontVariationSettings = 4;
      public static int FontFamilyFont_android_fontWeight = 1;
      public static int FontFamilyFont_android_ttcIndex = 3;
      public static int FontFamilyFont_font = 5;
      public static int FontFamilyFont_fontStyle = 6;
      public static int FontFamilyFont_fontVariationSettings = 7;
      public static int FontFamilyFont_fontWeight = 8;
      public static int FontFamilyFont_ttcIndex = 9;
      public static int FontFamily_fontProviderAuthority;
      public static int FontFamily_fontProviderCerts = 1;
      public static int FontFamily_fontProviderFallbackQuery = 2;
      public static int FontFamily_fontProviderFetchStrategy = 3;
      public static int FontFamily_fontProviderFetchTimeout = 4;
      public static int FontFamily_fontProviderPackage = 5;
      public static int FontFamily_fontProviderQuery = 6;
      public static int FontFamily_fontProviderSystemFontFamily = 7;
      public static int GradientColorItem_android_color;
      public static int GradientColorItem_android_offset = 1;
      public static int GradientColor_android_centerColor = 7;
      public static int GradientColor_android_centerX = 3;
      public static int GradientColor_android_centerY = 4;
      public static int GradientColor_android_endColor = 1;
      public static int GradientColor_android_endX = 10;
      public static int GradientColor_android_endY = 11;
      public static int GradientColor_android_gradientRadius = 5;
      public static int GradientColor_android_startColor;
      public static int GradientColor_android_startX = 8;
      public static int GradientColor_android_startY = 9;
      public static int GradientColor_android_tileMode = 6;
      public static int GradientColor_android_type = 2;
      public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130837545, 2130837670};
      public static int[] FontFamily = new int[]{2130837642, 2130837643, 2130837644, 2130837645, 2130837646, 2130837647, 2130837648, 2130837649};
      public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130837640, 2130837650, 2130837651, 2130837652, 2130837807};
      public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
      public static int[] GradientColorItem = new int[]{16843173, 16844052};

      private styleable() {
      }
   }
}
