/*
 * Starts the Spring Boot application with scheduling on, copies the map under
 * wfs.resource-base-url into AppConstants.WFS_RESOURCE_BASEURL_MAP, then starts the Kubernetes
 * resource monitor.
 */
package com.mirovio.ctmanager;

import com.mirovio.ctmanager.constant.AppConstants;
import com.mirovio.ctmanager.service.KubeResMonitorService;

import java.io.IOException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class CtManagerApplication {

    public static void main(String[] args) throws IOException {
        ConfigurableApplicationContext context = SpringApplication.run(CtManagerApplication.class, args);
        // When the property is absent, ifBound does nothing and the map stays empty; the copy
        // happens only after run returns, so beans and scheduled tasks that run during startup see
        // the map empty.
        Binder.get(context.getEnvironment())
            .bind("wfs.resource-base-url", Bindable.mapOf(String.class, String.class))
            .ifBound(AppConstants.WFS_RESOURCE_BASEURL_MAP::putAll);
        context.getBean(KubeResMonitorService.class).startKubeResourceMonitor();
    }
}
