/*
 * Reads one item of a ConfigMap in the namespace KubeClientUtil reports, using its local client,
 * and parses the item's JSON text into a list of a given type. A missing ConfigMap or item, an
 * ApiException or IOException on the read, and blank or unparsable JSON all end in an empty list
 * rather than an exception, so callers see an empty result in each of those cases.
 * CTResourceInfoService reuses the two package-private static helpers for its own ConfigMap.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/** Reads the CT clusters from item cms-ct-info.json of ConfigMap cms-ct-info. */
@Service
public class CTInfoService {
    private static final Logger logger = LoggerFactory.getLogger(CTInfoService.class);
    /**
     * Extra JSON keys are ignored rather than failing the parse.
     */
    private static final ObjectMapper MAPPER =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<ClusterInfo> getCTInfoList() {
        return getCTInfoList(readConfigMapItem("cms-ct-info", "cms-ct-info.json"));
    }

    public List<ClusterInfo> getCTInfoList(String json) {
        return parseList(json, ClusterInfo.class);
    }

    /** The text of one item of a ConfigMap in this service's namespace; null when there is none. */
    static String readConfigMapItem(String configMapName, String itemKey) {
        try {
            V1ConfigMap configMap = new CoreV1Api(KubeClientUtil.getLocalClient())
                .readNamespacedConfigMap(configMapName, KubeClientUtil.getNamespace(), null);
            return configMap.getData() == null ? null : configMap.getData().get(itemKey);
        } catch (ApiException e) {
            // A 404 (no such ConfigMap) is not logged; every caught error falls through to null.
            if (e.getCode() != 404) {
                logger.error("Read ConfigMap {} failed, code {}.", configMapName, e.getCode(), e);
            }
        } catch (IOException e) {
            logger.error("Read ConfigMap {} failed.", configMapName, e);
        }
        return null;
    }

    static <T> List<T> parseList(String json, Class<T> type) {
        // isBlank is true for null, so a null from readConfigMapItem gives an empty mutable list.
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (JsonProcessingException e) {
            // The whole JSON text is logged along with the error.
            logger.error("Parse {} list failed: {}", type.getSimpleName(), json, e);
            return new ArrayList<>();
        }
    }
}
