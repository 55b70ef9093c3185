package com.fenlatra.bursaq;

public class R {
    public static final class string {
        public static final String get_bursaq_caption = "Get Bursaq";
        public static final String get_bursaq_title = "Donate %s";
        public static final String get_bursaq_program_uses_bursaq = "This program uses Bursaq mobile payments manager to receive donations";
        public static final String get_bursaq_you_can_install_bursaq = "You can freely install Bursaq to your phone";
        public static final String get_bursaq_install_instructions_without_inet = "Click on the button above - this would start the download process - once it is finished, click on the phone notification area and follow system instructions to install the application";
        public static final String get_bursaq_install_instructions_with_inet = "Click on the button above - it would download Bursak.apk package to your SD card and would call system Package Installer to install it for you";
        public static final String get_bursaq_get_bursaq = "Get Bursaq on your phone!";
        public static final String get_bursaq_please_wait = "Please wait...";
        public static final String get_bursaq_downloading_bursaq = "Downloading Bursaq.apk";
        public static final String get_bursaq_download_failed_title = "Download Failed";
        public static final String get_bursaq_download_failed_message = "Please check your internet connection and free space on SD card";
    }

}
