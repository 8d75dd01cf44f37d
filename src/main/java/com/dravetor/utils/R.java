package com.dravetor.utils;

public final class R {
    public static final class array {
        public static final int languageArray=0x7f050002;
        public static final int languageValues=0x7f050003;
        public static final int listArray=0x7f050000;
        public static final int listValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int close=0x7f020000;
        public static final int deletehovergi1=0x7f020001;
        public static final int erorl=0x7f020002;
        public static final int facebook_icon=0x7f020003;
        public static final int friend=0x7f020004;
        public static final int green=0x7f020005;
        public static final int grey=0x7f020006;
        public static final int group_collapsed_indicator=0x7f020007;
        public static final int group_empty_indicator=0x7f020008;
        public static final int group_expanded_indicator=0x7f020009;
        public static final int group_icon_selector=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int imonline=0x7f02000c;
        public static final int imonlineopen=0x7f02000d;
        public static final int logo=0x7f02000e;
        public static final int logo_greyl=0x7f02000f;
        public static final int logoo=0x7f020010;
        public static final int logout=0x7f020011;
        public static final int settings=0x7f020012;
        public static final int star=0x7f020013;
        public static final int tornoff=0x7f020014;
        public static final int unlock=0x7f020015;
    }
    public static final class id {
        public static final int Delete=0x7f060010;
        public static final int GoToFacebook=0x7f060011;
        public static final int History=0x7f060013;
        public static final int OldHistory=0x7f06001d;
        public static final int addAFriend=0x7f060018;
        public static final int editText1=0x7f060007;
        public static final int fimage=0x7f060002;
        public static final int fimage1=0x7f060003;
        public static final int fimage2=0x7f060004;
        public static final int fimage3=0x7f060005;
        public static final int fimage4=0x7f060006;
        public static final int help=0x7f060012;
        public static final int icon=0x7f060014;
        public static final int iconFB=0x7f060008;
        public static final int image=0x7f060000;
        public static final int imageView1=0x7f060016;
        public static final int isOnline=0x7f06000f;
        public static final int linearLayout=0x7f06000b;
        public static final int logOut=0x7f060019;
        public static final int rate=0x7f06001c;
        public static final int settings=0x7f060017;
        public static final int text=0x7f060001;
        public static final int textHistoryDate=0x7f06000e;
        public static final int textHistoryStatus=0x7f06000d;
        public static final int textHistoryTime=0x7f06000c;
        public static final int textView1=0x7f060015;
        public static final int textViewFB=0x7f060009;
        public static final int turnOff=0x7f06001a;
        public static final int txtView=0x7f06000a;
        public static final int unlock=0x7f06001b;
    }
    public static final class layout {
        public static final int custom_notification_layout=0x7f030000;
        public static final int fb_list=0x7f030001;
        public static final int friend_list_item=0x7f030002;
        public static final int group_view=0x7f030003;
        public static final int history_layout=0x7f030004;
        public static final int history_layout_new=0x7f030005;
        public static final int history_list_item=0x7f030006;
        public static final int history_list_item_new=0x7f030007;
        public static final int history_list_item_new_he=0x7f030008;
        public static final int items_select_menu=0x7f030009;
        public static final int list_item=0x7f03000a;
        public static final int log_in=0x7f03000b;
        public static final int main=0x7f03000c;
        public static final int menu=0x7f03000d;
        public static final int menu_history=0x7f03000e;
        public static final int notification_view=0x7f03000f;
        public static final int popup=0x7f030010;
        public static final int preferences=0x7f030011;
    }
    public static final class string {
        public static final int ErrorNotificationFirstTimeDialogMessage=0x7f04003f;
        public static final int ErrorNotificationFirstTimeDialogMessageTitle=0x7f04003e;
        public static final int Pemberitahuanound=0x7f040040;
        public static final int app_name=0x7f040001;
        public static final int bouncePopUp=0x7f040017;
        public static final int bouncePopUpSummary=0x7f040018;
        public static final int btnAddAFriend=0x7f04000b;
        public static final int btnLogOut=0x7f04000c;
        public static final int btnSettings=0x7f04000a;
        public static final int btnTurnOff=0x7f04000d;
        public static final int btn_older_history=0x7f040039;
        public static final int caption_offline=0x7f040030;
        public static final int caption_online=0x7f04002f;
        public static final int caption_this_week=0x7f040032;
        public static final int caption_today=0x7f040031;
        public static final int delete=0x7f04000f;
        public static final int enable=0x7f040014;
        public static final int enableAllpreferences=0x7f040013;
        public static final int enableSummary=0x7f040015;
        public static final int expired=0x7f04002e;
        public static final int goToFacebook=0x7f040010;
        public static final int hello=0x7f040000;
        public static final int help=0x7f040011;
        public static final int history=0x7f040028;
        public static final int history_dialog_text=0x7f040036;
        public static final int history_dialog_title=0x7f040035;
        public static final int history_today=0x7f040033;
        public static final int history_yesterday=0x7f040034;
        public static final int is_now_offline=0x7f040026;
        public static final int is_now_online=0x7f040025;
        public static final int language=0x7f04003c;
        public static final int languageCatagory=0x7f04003d;
        public static final int loading_friends=0x7f040029;
        public static final int loading_friendss=0x7f04002a;
        public static final int main=0x7f040005;
        public static final int mainLogIntoFacebook=0x7f040012;
        public static final int no_internet_conection=0x7f040027;
        public static final int no_old_history_for_user_message=0x7f04003b;
        public static final int no_old_history_for_user_title=0x7f04003a;
        public static final int no_online_friends=0x7f040007;
        public static final int no_selected_friends=0x7f040006;
        public static final int notificationSound=0x7f04001c;
        public static final int offlineFriendNotificationSound=0x7f040021;
        public static final int offlineFriendPemberitahuanound=0x7f040041;
        public static final int offlineNotifications=0x7f040024;
        public static final int offlinePemberitahuan=0x7f040042;
        public static final int offline_friend_notification=0x7f040023;
        public static final int offline_friend_notification_summary=0x7f040022;
        public static final int offline_status=0x7f040038;
        public static final int online_friends=0x7f040008;
        public static final int online_status=0x7f040037;
        public static final int popUp=0x7f040016;
        public static final int rate=0x7f04002d;
        public static final int running_in_background=0x7f040009;
        public static final int set_get_friends=0x7f040004;
        public static final int set_history=0x7f040003;
        public static final int set_preferences=0x7f040002;
        public static final int silent=0x7f040020;
        public static final int sound=0x7f040019;
        public static final int trial_toast=0x7f04002c;
        public static final int txtSearch=0x7f04000e;
        public static final int unlocker=0x7f04002b;
        public static final int updateTime=0x7f04001e;
        public static final int updateTimeCategory=0x7f04001d;
        public static final int updateTimeSummary=0x7f04001f;
        public static final int vibrate=0x7f04001a;
        public static final int vibrateSummary=0x7f04001b;
    }
}
