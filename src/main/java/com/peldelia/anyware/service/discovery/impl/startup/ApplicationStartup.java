/*
 * Starts a Spring Boot application with the Eureka server enabled, the standard banner turned off,
 * and a listener that writes a PID file. In its place, an initializer that runs before the context
 * is refreshed logs a short banner line with the application name and the implementation version.
 */
package com.peldelia.anyware.service.discovery.impl.startup;

import com.peldelia.anyware.service.discovery.impl.Launcher;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.system.ApplicationPidFileWriter;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
@EnableEurekaServer
public class ApplicationStartup {

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(ApplicationStartup.class);
		application.setBannerMode(Banner.Mode.OFF);
		application.addListeners(new ApplicationPidFileWriter());

		// The separator is read inside doPrivileged so that a security manager, if one is
		// installed, does not block the property read.
		final String LINE_SEPARATOR = AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return System.getProperty("line.separator");
            }
        });
		application.addInitializers(new ApplicationContextInitializer<ConfigurableApplicationContext>() {

			@Override
			public void initialize(ConfigurableApplicationContext applicationContext) {
				String applicationName = applicationContext.getEnvironment().getProperty("spring.application.name");
				Log log = LogFactory.getLog("");
				Package pkg = Launcher.class.getPackage();
				// getPackage can return null, and getImplementationVersion is null when the
				// manifest has no such entry; String.format then prints "vnull".
				String version = pkg != null ? pkg.getImplementationVersion() : null;
				// %1$s is reused, so the text gets two leading line breaks and one trailing,
				// setting the banner off from the lines around it.
				log.info(String.format("%1$s%1$s        :: %2$s ::        (v%3$s)%1$s", 
                        LINE_SEPARATOR, applicationName, version));
			}
			
		});

		application.run(args);
	}
	
}
