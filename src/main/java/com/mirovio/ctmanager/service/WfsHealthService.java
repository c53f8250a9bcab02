/*
 * Checks the /health endpoint of WFS and, on a fixed delay, runs the pending full sync once WFS
 * answers again. isDown counts any non-2xx status, I/O error or interruption as down. The pending
 * work is signalled through the shared static AppConstants.NEED_TO_TRIGGER_SYNC_FLAG, which this
 * class only reads and clears.
 */
package com.mirovio.ctmanager.service;

import com.mirovio.ctmanager.constant.AppConstants;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class WfsHealthService {
    private static final Logger logger = LoggerFactory.getLogger(WfsHealthService.class);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Value("${wfs.url}")
    private String wfsUrl;

    // looked up when needed: the sync service itself asks this one whether WFS is down
    private ObjectProvider<WfsResourceSyncService> wfsResourceSyncService;

    @Autowired
    public void setWfsResourceSyncService(ObjectProvider<WfsResourceSyncService> wfsResourceSyncService) {
        this.wfsResourceSyncService = wfsResourceSyncService;
    }

    public boolean isDown() {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(wfsUrl + "/health"))
                .timeout(Duration.ofSeconds(10)).build();
            // Integer division maps 200 to 299 onto 2: 204 gives 2 (up), while 301 gives 3 and 503
            // gives 5 (down). The response body is discarded.
            return httpClient.send(request, BodyHandlers.discarding()).statusCode() / 100 != 2;
        } catch (IOException | InterruptedException e) {
            logger.warn("Workflow service health check failed: {}", e.toString());
            return true;
        }
    }

    /** Runs the full sync that was skipped while WFS was down, once it answers again. */
    @Scheduled(fixedDelayString = "${wfs.health-check-interval-ms}")
    public void triggerPendingSync() {
        if (AppConstants.NEED_TO_TRIGGER_SYNC_FLAG && !isDown()) {
            logger.info("Workflow service answers again, to do the pending full sync.");
            // The flag is cleared before the sync starts, so if that sync sets it again, the new
            // value is kept rather than wiped afterwards.
            AppConstants.NEED_TO_TRIGGER_SYNC_FLAG = false;
            wfsResourceSyncService.getObject().syncFullResourcesWithUpdate();
        }
    }
}
