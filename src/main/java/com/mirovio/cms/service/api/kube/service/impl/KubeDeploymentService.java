/*
 * Reads Deployments through the apps/v1 API of the given client, turning a missing one into null
 * and any other API error into a KubeOperationException.
 */
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1Deployment;

public class KubeDeploymentService {
    private final AppsV1Api api;

    public KubeDeploymentService(ApiClient apiClient) {
        this.api = new AppsV1Api(apiClient);
    }

    /** Returns the deployment, or null when it does not exist. */
    public V1Deployment read(String name, String namespace) throws KubeOperationException {
        try {
            return api.readNamespacedDeployment(name, namespace, null);
        } catch (ApiException e) {
            // A 404 means the deployment is absent, so callers test for null instead of catching.
            if (e.getCode() == 404) {
                return null;
            }
            // The message carries namespace/name, the HTTP code and the server's response body.
            throw new KubeOperationException(String.format("Read deployment %s/%s failed, code %d: %s",
                namespace, name, e.getCode(), e.getResponseBody()), e);
        }
    }
}
