package com.mirovio.ctmanager.model.dto;

import com.mirovio.ctmanager.model.po.ResourceListRespItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The WFS resources found under one name pattern, by their index. */
public class ResourceSyncInfo {
    private final Map<Integer, ResourceListRespItem> resourceMap = new HashMap<>();

    public Map<Integer, ResourceListRespItem> getResourceMap() {
        return resourceMap;
    }

    public Set<Integer> getResourceIndexSet() {
        return resourceMap.keySet();
    }
}
