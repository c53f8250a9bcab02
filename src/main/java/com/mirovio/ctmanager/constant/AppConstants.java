package com.mirovio.ctmanager.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppConstants {
    /** Set when a sync was skipped because WFS was down; the health check then runs a full sync. */
    public static volatile boolean NEED_TO_TRIGGER_SYNC_FLAG = false;

    /** Resource type -> base URL of its connection string, filled at start from wfs.resource-base-url.*. */
    public static final Map<String, String> WFS_RESOURCE_BASEURL_MAP = new ConcurrentHashMap<>();

    private AppConstants() {
    }
}
