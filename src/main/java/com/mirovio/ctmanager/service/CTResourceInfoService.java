/*
 * Every call rereads and reparses the ConfigMap, so results follow its current content, and any
 * read or parse failure gives an empty list or set.
 */
package com.mirovio.ctmanager.service;

import com.mirovio.ctmanager.model.po.CtResourceInfoItem;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/** Reads the resource info items from item cms-ct-resource-info.json of ConfigMap cms-ct-resource-info. */
@Service
public class CTResourceInfoService {

    public List<CtResourceInfoItem> getCTResourceInfoList() {
        return CTInfoService.parseList(
            CTInfoService.readConfigMapItem("cms-ct-resource-info", "cms-ct-resource-info.json"),
            CtResourceInfoItem.class);
    }

    public Set<String> getDistinctDeployments() {
        // toSet collapses duplicates, and an item without a deployment adds a null element.
        return getCTResourceInfoList().stream().map(CtResourceInfoItem::getDeployment).collect(Collectors.toSet());
    }

    /**
     * equals is called on the argument, so a null deployment throws NullPointerException once
     * there is an item, while items whose deployment is null are simply skipped.
     */
    public List<CtResourceInfoItem> getCTResourceInfoListByDeployment(String deployment) {
        return getCTResourceInfoList().stream()
            .filter(item -> deployment.equals(item.getDeployment()))
            .collect(Collectors.toList());
    }

    /** Resources of a cluster are named pattern + index, such as web-ct1-1. */
    public String getResourceNamePattern(String namePrefix, String clusterName) {
        return namePrefix + "-" + clusterName + "-";
    }
}
