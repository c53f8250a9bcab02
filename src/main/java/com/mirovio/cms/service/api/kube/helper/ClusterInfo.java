package com.mirovio.cms.service.api.kube.helper;

/**
 * One CT cluster of ConfigMap cms-ct-info: its name, the namespace of its deployments,
 * its API server address and the bearer token to reach it.
 */
public class ClusterInfo {
    private String name;
    private String namespace;
    private String server;
    private String token;

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getServer() {
        return server;
    }

    public String getToken() {
        return token;
    }
}
