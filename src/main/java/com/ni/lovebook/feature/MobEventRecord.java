/*
 * Turns page-exposure and button-click events into debug log lines. Each public record method
 * passes a view ID and an event state to record, which looks the ID up in EVENT_ID_MAP and logs
 * the matching event name with the state. IDs without a map entry produce no output. Every member
 * is static, so callers use the class directly.
 */
package com.ni.lovebook.feature;

import com.ni.lovebook.utils.LogUtils;

import java.util.HashMap;

public class MobEventRecord {
    private static final String TAG = MobEventRecord.class.getSimpleName();

    public static final int VIEW_ID_PREVIEW_PAGE = 0;
    public static final int VIEW_ID_MIN_PAGE = 1;

    /**
     * Click IDs share the map's key space with the page IDs, so each new constant must differ from
     * 0, 1 and every other key, or one put would overwrite another.
     */
    public static final int VIEW_ID_PUASE_AUDIO = 1001;
    public static final int VIEW_ID_RESUME_AUDIO = 1002;

    // Map<页面或控件, 事件ID>，记录事件对应的ID号
    private static final HashMap<Integer, String> EVENT_ID_MAP = new HashMap<Integer, String>() {{
        // 微页面的曝光
        put(VIEW_ID_MIN_PAGE, "exposure_minpage");
        // 播放音效页面的曝光
        put(VIEW_ID_PREVIEW_PAGE, "exposure_previewpage");

        // 播放界面 暂停 按钮点击
        put(VIEW_ID_PUASE_AUDIO, "click_btn_previewpage_pause");
        // 播放界面 恢复 按钮点击
        put(VIEW_ID_RESUME_AUDIO, "click_btn_previewpage_play");
    }};


    /**
     * 页面或控件被点击
     *
     * @param viewId 页面或控件
     */
    public static void recordClickEvent(int viewId) {
        record(viewId, MobEventState.CLICK);
    }

    /**
     * 页面或控件显示给用户
     *
     * @param viewId 页面或控件
     */
    public static void recordOpenEvent(int viewId) {
        record(viewId, MobEventState.OPEN);
    }

    /**
     * 页面或控件被隐藏
     *
     * @param viewId 页面或控件
     */
    public static void recordCloseEvent(int viewId) {

        record(viewId, MobEventState.CLOSE);
    }

    private static void record(int viewId, MobEventState eventState) {
        // 构建事件标签
        HashMap<String, String> tags = new HashMap<>();
        // String.valueOf on the enum gives its constant name, so CLICK is stored as "CLICK".
        tags.put("state", String.valueOf(eventState));

        // Only known IDs are logged; for example recordClickEvent(42) finds no entry and returns
        // without output.
        if (EVENT_ID_MAP.containsKey(viewId)) {
            String eventId = EVENT_ID_MAP.get(viewId);
            LogUtils.d(TAG, "eventID=" + eventId + ", " + "state=" + eventState);
        }
    }

    private enum MobEventState {
        CLICK,  // 用户点击
        OPEN,   // 事件在用户可见时回调
        CLOSE   // 隐藏
    }
}
