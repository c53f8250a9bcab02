package com.mirovio.cms.service.api.kube.utils;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class KubeClientUtil {
    private KubeClientUtil() {
    }

    /** The client of the cluster this service runs in: KUBECONFIG, ~/.kube/config or the in-cluster account. */
    public static ApiClient getLocalClient() throws IOException {
        return Config.defaultClient();
    }

    public static ApiClient getClient(ClusterInfo clusterInfo) throws IOException {
        // Uses the cluster's server URL and bearer token only; this overload keeps TLS
        // verification on, which the application test checks for every configured cluster.
        return Config.fromToken(clusterInfo.getServer(), clusterInfo.getToken());
    }

    /** The namespace of this service: the service account's one when present, else default. */
    public static String getNamespace() {
        try {
            // Trimmed so a trailing newline in the file does not become part of the namespace.
            return Files.readString(Path.of(Config.SERVICEACCOUNT_NAMESPACE_PATH)).trim();
        } catch (IOException e) {
            return "default";
        }
    }
}
