/*
 * Runs a background daemon thread that, at the configured renewal threshold update interval,
 * counts the leases in the Eureka server registry. It then writes the expected renewals per minute
 * and the renewal threshold straight into private fields of AbstractInstanceRegistry. Both the
 * read and the writes use reflection on fixed field names. The thread stops once the
 * context-closed event sets the shared stopped flag.
 */
package com.peldelia.anyware.service.discovery.impl.startup;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.eureka.EurekaServerConfig;
import com.netflix.eureka.lease.Lease;
import com.netflix.eureka.registry.AbstractInstanceRegistry;
import com.netflix.eureka.registry.InstanceRegistry;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class UpdateRenewalThresholdComponent implements ApplicationListener<ContextClosedEvent> {

	private Log logger = LogFactory.getLog(getClass());

	@Autowired
	private InstanceRegistry registry;
	@Autowired
	private EurekaServerConfig eurekaServerConfig;

	/**
	 * Volatile so the worker thread sees the flag written by the thread that delivers the close
	 * event.
	 */
	private volatile boolean stopped;

	@PostConstruct
	public void afterPropertiesSet() {
		final int interval = eurekaServerConfig.getRenewalThresholdUpdateIntervalMs();
		Thread t = new Thread("UpdateRenewalThreshold-Thread") {
			
			@Override
			public void run() {
				logger.info("Start UpdateRenewalThresholdComponent, interval: " + interval);
				// The flag is checked only after each sleep and update, so stopping can lag by up
				// to one interval.
				while (!stopped) {
					try {
						Thread.sleep(interval);
						updateRenewalThreshold();
					} catch (InterruptedException e) {
						logger.error("ERROR", e);
					}
				}
				logger.info("Stop UpdateRenewalThresholdComponent, interval: " + interval);
			}
		};
		// Daemon, so a thread still sleeping does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private void updateRenewalThreshold() {
		try {
			// get registry
			Field f = AbstractInstanceRegistry.class.getDeclaredField("registry");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			ConcurrentHashMap<String, Map<String, Lease<InstanceInfo>>> leaseRegistry =
					(ConcurrentHashMap<String, Map<String, Lease<InstanceInfo>>>) f.get(registry);
			// compute expectedNumberOfRenewsPerMin
			int count = 0;
			for (Entry<String, Map<String, Lease<InstanceInfo>>> groupEntry : leaseRegistry.entrySet()) {
				Map<String, Lease<InstanceInfo>> leaseMap = groupEntry.getValue();
				if (leaseMap != null) {
					for (Entry<String, Lease<InstanceInfo>> leaseEntry : leaseMap.entrySet()) {
						Lease<InstanceInfo> lease = leaseEntry.getValue();
						// A lease counts if it is not expired with no extra allowance, or if its
						// holder is null.
						if (!lease.isExpired(0) || null == lease.getHolder()) {
							count++;
						}
					}
				}
			}
			// Each counted lease is taken as two renewals per minute. For example, 5 leases with a
			// percent threshold of 0.85 give 10 expected and a threshold of (int) 8.5 = 8.
			int expectedNumberOfRenewsPerMin = count * 2;
			int numberOfRenewsPerMinThreshold = (int) (count * 2 * eurekaServerConfig.getRenewalPercentThreshold());
			// Put value
			f = AbstractInstanceRegistry.class.getDeclaredField("expectedNumberOfRenewsPerMin");
			f.setAccessible(true);
			f.set(registry, expectedNumberOfRenewsPerMin);

			f = AbstractInstanceRegistry.class.getDeclaredField("numberOfRenewsPerMinThreshold");
			f.setAccessible(true);
			f.set(registry, numberOfRenewsPerMinThreshold);
		} catch (Throwable e) {
			logger.error("Cannot update renewal threshold", e);
		}
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		stopped = true;
	}

}
