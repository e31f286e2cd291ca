/*
 * System sound names as passed to VTAudioCtrl.playSysAudio, as the click, cover and download
 * prompts do.
 */
package com.ni.lovebook.constant;

/**
 * Names of the system sounds the recognition SDK plays.
 */
public class SysAudioConstant {
    /**
     * Two welcome sound names, kept together in one array.
     */
    public static final String[] WELCOME_AUDIOS1 = {"sys_welcome_1", "sys_welcome_2"};
    public static final String SYS_LOGOUT_TIPS = "sys_logout_tips";
    public static final String SYS_STARTUP_UPDATE_START = "sys_startup_update_start";
    public static final String SYS_STARTUP_UPDATE_DOWNLOADFAILED = "sys_startup_update_downloadfailed";
    public static final String SYS_BTN_EF_CLICK = "sys_btn_ef_click";
    public static final String SYS_COVER_TIPS = "sys_cover_tips";
    public static final String SYS_DOWNLOAD_RES_TIPS = "sys_download_res_tips";
    public static final String SYS_DOWNLOAD_APK_TIPS = "sys_download_apk_tips";
}
