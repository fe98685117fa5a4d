package com.lormebex;

public final class R {

    public static final class attr {
        public static final int font = 2130968783;
        public static final int fontProviderAuthority = 2130968785;
        public static final int fontProviderCerts = 2130968786;
        public static final int fontProviderFetchStrategy = 2130968787;
        public static final int fontProviderFetchTimeout = 2130968788;
        public static final int fontProviderPackage = 2130968789;
        public static final int fontProviderQuery = 2130968790;
        public static final int fontStyle = 2130968791;
        public static final int fontWeight = 2130968792;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099776;
        public static final int notification_icon_bg_color = 2131099777;
        public static final int ripple_material_light = 2131099797;
        public static final int secondary_text_default_material_light = 2131099799;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165296;
        public static final int compat_button_inset_vertical_material = 2131165297;
        public static final int compat_button_padding_horizontal_material = 2131165298;
        public static final int compat_button_padding_vertical_material = 2131165299;
        public static final int compat_control_corner_material = 2131165300;
        public static final int notification_action_icon_size = 2131165393;
        public static final int notification_action_text_size = 2131165394;
        public static final int notification_big_circle_margin = 2131165395;
        public static final int notification_content_margin_start = 2131165396;
        public static final int notification_large_icon_height = 2131165397;
        public static final int notification_large_icon_width = 2131165398;
        public static final int notification_main_column_padding_top = 2131165399;
        public static final int notification_media_narrow_margin = 2131165400;
        public static final int notification_right_icon_size = 2131165401;
        public static final int notification_right_side_padding_top = 2131165402;
        public static final int notification_small_icon_background_padding = 2131165403;
        public static final int notification_small_icon_size_as_large = 2131165404;
        public static final int notification_subtext_size = 2131165405;
        public static final int notification_top_pad = 2131165407;
        public static final int notification_top_pad_large_text = 2131165408;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231275;
        public static final int notification_bg = 2131231276;
        public static final int notification_bg_low = 2131231277;
        public static final int notification_bg_low_normal = 2131231278;
        public static final int notification_bg_low_pressed = 2131231279;
        public static final int notification_bg_normal = 2131231280;
        public static final int notification_bg_normal_pressed = 2131231281;
        public static final int notification_icon_background = 2131231282;
        public static final int notification_template_icon_bg = 2131231283;
        public static final int notification_template_icon_low_bg = 2131231284;
        public static final int notification_tile_bg = 2131231285;
        public static final int notify_panel_notification_icon_bg = 2131231286;
    }

    public static final class id {
        public static final int action_container = 2131361826;
        public static final int action_divider = 2131361828;
        public static final int action_image = 2131361829;
        public static final int action_text = 2131361836;
        public static final int actions = 2131361837;
        public static final int async = 2131361848;
        public static final int blocking = 2131361853;
        public static final int chronometer = 2131361881;
        public static final int forever = 2131361979;
        public static final int icon = 2131361987;
        public static final int icon_group = 2131361988;
        public static final int info = 2131361995;
        public static final int italic = 2131361997;
        public static final int line1 = 2131362064;
        public static final int line3 = 2131362065;
        public static final int normal = 2131362112;
        public static final int notification_background = 2131362113;
        public static final int notification_main_column = 2131362114;
        public static final int notification_main_column_container = 2131362115;
        public static final int right_icon = 2131362156;
        public static final int right_side = 2131362157;
        public static final int text = 2131362273;
        public static final int text2 = 2131362274;
        public static final int time = 2131362285;
        public static final int title = 2131362286;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427340;
    }

    public static final class layout {
        public static final int notification_action = 2131493050;
        public static final int notification_action_tombstone = 2131493051;
        public static final int notification_template_custom_big = 2131493058;
        public static final int notification_template_icon_group = 2131493059;
        public static final int notification_template_part_chronometer = 2131493063;
        public static final int notification_template_part_time = 2131493064;
    }

    public static final class string {
        public static final int app_name = 2131755105;
        public static final int status_bar_notification_info_overflow = 2131755557;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820816;
        public static final int TextAppearance_Compat_Notification_Info = 2131820817;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820819;
        public static final int TextAppearance_Compat_Notification_Time = 2131820822;
        public static final int TextAppearance_Compat_Notification_Title = 2131820824;
        public static final int Widget_Compat_NotificationActionContainer = 2131820944;
        public static final int Widget_Compat_NotificationActionText = 2131820945;
    }

    public static final class styleable {
        public static final int[] FontFamily = {
            2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
            android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
            2130968783, 2130968791, 2130968792
        };
    }
}
