/*
 * Talks to WFS over HTTP under wfsUrl + /resources: it lists resources and keeps those named as a
 * prefix plus digits, reads one by id, and creates, updates or deletes with a JSON body. Every
 * request goes through send, which turns any non-2xx answer into an IOException. Reads pass that
 * exception to the caller, while create, update and delete go through call, which only logs the
 * outcome, so their callers never learn that a write failed.
 */
package com.mirovio.ctmanager.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.ctmanager.model.dto.ResourceSyncInfo;
import com.mirovio.ctmanager.model.po.CtResourceInfoItem;
import com.mirovio.ctmanager.model.po.ResourceListRespItem;
import com.mirovio.ctmanager.model.po.ResourceResp;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** REST client of the resources of the Workflow Service at wfs.url. */
@Service
public class WfsResourceService {
    private static final Logger logger = LoggerFactory.getLogger(WfsResourceService.class);

    private final ObjectMapper mapper =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Value("${wfs.url}")
    private String wfsUrl;

    private CTResourceInfoService ctResourceInfoService;

    @Autowired
    public void setCtResourceInfoService(CTResourceInfoService ctResourceInfoService) {
        this.ctResourceInfoService = ctResourceInfoService;
    }

    /** The resources named prefix + digits, by that number. */
    public ResourceSyncInfo getExistResourceDetail(String prefix) throws IOException, InterruptedException {
        // Quoting makes the prefix literal, and matches() needs the whole name to be prefix plus
        // digits: with prefix web-ct1-, web-ct1-12 gives key 12, while web-ct1-12a and web-ct10-1
        // are skipped.
        Pattern namePattern = Pattern.compile(Pattern.quote(prefix) + "(\\d+)");
        ResourceSyncInfo resourceSyncInfo = new ResourceSyncInfo();
        // One GET lists every resource and the filtering happens locally; the answer must be a
        // JSON array.
        for (ResourceListRespItem item : mapper.readValue(send("GET", "", null), ResourceListRespItem[].class)) {
            Matcher matcher = namePattern.matcher(item.getName());
            if (matcher.matches()) {
                // Integer.valueOf drops leading zeros, so web-ct1-01 and web-ct1-1 share key 1 and
                // the later one in the list wins; a digit run beyond int range throws
                // NumberFormatException.
                resourceSyncInfo.getResourceMap().put(Integer.valueOf(matcher.group(1)), item);
            }
        }
        return resourceSyncInfo;
    }

    public ResourceResp getResourceById(int id) throws IOException, InterruptedException {
        return mapper.readValue(send("GET", "/" + id, null), ResourceResp.class);
    }

    public void createResource(String name, String json) {
        call("Create", name, "POST", "", json);
    }

    public void updateResource(String name, Integer id, String json) {
        call("Update", name, "PUT", "/" + id, json);
    }

    public void deleteResource(String name, int id) {
        call("Delete", name, "DELETE", "/" + id, null);
    }

    /** Deletes, for every resource info item, the resources under that cluster's name pattern. */
    public void deleteResourceByClusterName(String clusterName) throws IOException, InterruptedException {
        for (CtResourceInfoItem item : ctResourceInfoService.getCTResourceInfoList()) {
            String prefix = ctResourceInfoService.getResourceNamePattern(item.getNamePrefix(), clusterName);
            // Each item lists all resources again with its own GET; a failed delete is only logged
            // and the loop goes on, while a failed listing throws and stops the remaining items.
            for (ResourceListRespItem res : getExistResourceDetail(prefix).getResourceMap().values()) {
                deleteResource(res.getName(), res.getId());
            }
        }
    }

    private void call(String action, String name, String method, String path, String json) {
        try {
            send(method, path, json);
            logger.info("{} resource {} done.", action, name);
        } catch (IOException | InterruptedException e) {
            logger.error("{} resource {} failed.", action, name, e);
        }
    }

    private String send(String method, String path, String json) throws IOException, InterruptedException {
        // Each request times out after 30 s, and a null json sends no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(wfsUrl + "/resources" + path))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(json))
            .build();
        HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());
        // Any non-2xx answer, such as 404 or 500, becomes an IOException carrying the method, URI,
        // status and body, so callers see HTTP failures and network failures as the same type.
        if (response.statusCode() / 100 != 2) {
            throw new IOException(String.format("%s %s answered %d: %s",
                method, request.uri(), response.statusCode(), response.body()));
        }
        return response.body();
    }
}
