/*
 * Holds one entry parsed from JSON; Jackson fills the private fields and the class exposes them
 * only through getters, with no setters.
 */
package com.mirovio.ctmanager.model.po;

import java.util.List;

/** One item of ConfigMap cms-ct-resource-info: the WFS resources to keep for a deployment. */
public class CtResourceInfoItem {
    private String deployment;
    /**
     * Joined with a cluster name by getResourceNamePattern, so prefix web and cluster ct1 give
     * web-ct1-.
     */
    private String namePrefix;
    private String resourceType;
    /**
     * These three are boxed so that a key missing from the JSON stays null rather than 0 or false.
     */
    private Integer heartbeatFrequency;
    private Integer maxConcurrentUsage;
    private Boolean ignoreTimeout;
    private List<String> group;

    public String getDeployment() {
        return deployment;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public String getResourceType() {
        return resourceType;
    }

    public Integer getHeartbeatFrequency() {
        return heartbeatFrequency;
    }

    public Integer getMaxConcurrentUsage() {
        return maxConcurrentUsage;
    }

    public Boolean getIgnoreTimeout() {
        return ignoreTimeout;
    }

    public List<String> getGroup() {
        return group;
    }
}
