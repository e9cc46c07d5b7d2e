package com.umeng;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02010d;
        public static final int umeng_common_gradient_green=0x7f02024a;
        public static final int umeng_common_gradient_orange=0x7f02024b;
        public static final int umeng_common_gradient_red=0x7f02024c;
        public static final int umeng_update_btn_check_off_focused_holo_light=0x7f02026e;
        public static final int umeng_update_btn_check_off_holo_light=0x7f02026f;
        public static final int umeng_update_btn_check_off_pressed_holo_light=0x7f020270;
        public static final int umeng_update_btn_check_on_focused_holo_light=0x7f020271;
        public static final int umeng_update_btn_check_on_holo_light=0x7f020272;
        public static final int umeng_update_btn_check_on_pressed_holo_light=0x7f020273;
        public static final int umeng_update_button_cancel_bg_focused=0x7f020274;
        public static final int umeng_update_button_cancel_bg_normal=0x7f020275;
        public static final int umeng_update_button_cancel_bg_selector=0x7f020276;
        public static final int umeng_update_button_cancel_bg_tap=0x7f020277;
        public static final int umeng_update_button_check_selector=0x7f020278;
        public static final int umeng_update_button_close_bg_selector=0x7f020279;
        public static final int umeng_update_button_ok_bg_focused=0x7f02027a;
        public static final int umeng_update_button_ok_bg_normal=0x7f02027b;
        public static final int umeng_update_button_ok_bg_selector=0x7f02027c;
        public static final int umeng_update_button_ok_bg_tap=0x7f02027d;
        public static final int umeng_update_close_bg_normal=0x7f02027e;
        public static final int umeng_update_close_bg_tap=0x7f02027f;
        public static final int umeng_update_dialog_bg=0x7f020280;
        public static final int umeng_update_title_bg=0x7f020281;
        public static final int umeng_update_wifi_disable=0x7f020282;
    }
    public static final class id {
        public static final int umeng_common_icon_view=0x7f0c01df;
        public static final int umeng_common_notification=0x7f0c01e3;
        public static final int umeng_common_notification_controller=0x7f0c01e0;
        public static final int umeng_common_progress_bar=0x7f0c01e6;
        public static final int umeng_common_progress_text=0x7f0c01e5;
        public static final int umeng_common_rich_notification_cancel=0x7f0c01e2;
        public static final int umeng_common_rich_notification_continue=0x7f0c01e1;
        public static final int umeng_common_title=0x7f0c01e4;
        public static final int umeng_update_content=0x7f0c01f8;
        public static final int umeng_update_id_cancel=0x7f0c01fb;
        public static final int umeng_update_id_check=0x7f0c01f9;
        public static final int umeng_update_id_close=0x7f0c01f7;
        public static final int umeng_update_id_ignore=0x7f0c01fc;
        public static final int umeng_update_id_ok=0x7f0c01fa;
        public static final int umeng_update_wifi_indicator=0x7f0c01f6;
    }
    public static final class layout {
        public static final int umeng_common_download_notification=0x7f03006e;
        public static final int umeng_update_dialog=0x7f030074;
    }
    public static final class string {
        public static final int UMAppUpdate=0x7f06015e;
        public static final int UMBreak_Network=0x7f06015f;
        public static final int UMDialog_InstallAPK=0x7f060160;
        public static final int UMGprsCondition=0x7f060161;
        public static final int UMIgnore=0x7f060162;
        public static final int UMNewVersion=0x7f060163;
        public static final int UMNotNow=0x7f060164;
        public static final int UMTargetSize=0x7f060165;
        public static final int UMToast_IsUpdating=0x7f060166;
        public static final int UMUpdateContent=0x7f060167;
        public static final int UMUpdateNow=0x7f060168;
        public static final int UMUpdateSize=0x7f060169;
        public static final int UMUpdateTitle=0x7f06016a;
        public static final int app_name=0x7f060071;
        public static final int umeng_common_action_cancel=0x7f060121;
        public static final int umeng_common_action_continue=0x7f060122;
        public static final int umeng_common_action_info_exist=0x7f060123;
        public static final int umeng_common_action_pause=0x7f060124;
        public static final int umeng_common_download_failed=0x7f060125;
        public static final int umeng_common_download_finish=0x7f060126;
        public static final int umeng_common_download_notification_prefix=0x7f060127;
        public static final int umeng_common_icon=0x7f060128;
        public static final int umeng_common_info_interrupt=0x7f060129;
        public static final int umeng_common_network_break_alert=0x7f06012a;
        public static final int umeng_common_patch_finish=0x7f06012b;
        public static final int umeng_common_pause_notification_prefix=0x7f06012c;
        public static final int umeng_common_silent_download_finish=0x7f06012d;
        public static final int umeng_common_start_download_notification=0x7f06012e;
        public static final int umeng_common_start_patch_notification=0x7f06012f;
    }
}
