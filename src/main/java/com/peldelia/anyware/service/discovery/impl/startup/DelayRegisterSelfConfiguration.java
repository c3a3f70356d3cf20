/*
 * Replaces the Eureka ApplicationInfoManager with a subclass that holds back instance status
 * changes until the main application context has refreshed, then replays them in order. The whole
 * configuration applies only when eureka.client.register-with-eureka is "true" or absent. The
 * refresh listener finds the manager bean and activates it. If some other manager definition wins,
 * activation is skipped and statuses flow through unchanged.
 */
package com.peldelia.anyware.service.discovery.impl.startup;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.InstanceInfo.InstanceStatus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.cloud.netflix.eureka.InstanceInfoFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

@Configuration
@ConditionalOnProperty(value = "eureka.client.register-with-eureka", matchIfMissing = true, havingValue = "true")
public class DelayRegisterSelfConfiguration {

	/**
	 * Defined only when the current context has no ApplicationInfoManager of its own; ancestor
	 * contexts are not searched.
	 */
	@Bean
	@ConditionalOnMissingBean(value = ApplicationInfoManager.class, search = SearchStrategy.CURRENT)
	public ApplicationInfoManager eurekaApplicationInfoManager(EurekaInstanceConfig config) {
		InstanceInfo instanceInfo = new InstanceInfoFactory().create(config);
		return new ApplicationInfoManagerExtension(config, instanceInfo);
	}
	
	@EventListener
	public void handleContextRefresh(ContextRefreshedEvent event) {
		// ignore the management context; activate InstanceInfo on the main context refresh.
		if (event.getApplicationContext().getId().contains(":management")) {
			return;
		}
		// getBean throws if the refreshed context has no ApplicationInfoManager.
		ApplicationInfoManager manager = event.getApplicationContext().getBean(ApplicationInfoManager.class);
		if (manager instanceof ApplicationInfoManagerExtension) {
			((ApplicationInfoManagerExtension) manager).activate();
		}
	}
	
	
	private static class ApplicationInfoManagerExtension extends ApplicationInfoManager {
		
		/**
		 * Statuses are kept in arrival order, duplicates included, and replayed exactly as
		 * received.
		 */
		private List<InstanceStatus> statusBacklogs = new ArrayList<InstanceStatus>();
		private boolean activated;

		public ApplicationInfoManagerExtension(EurekaInstanceConfig config, InstanceInfo instanceInfo) {
			super(config, instanceInfo);
		}

		/**
		 * Synchronized together with activate, so a status set while the backlog is replayed is
		 * neither lost nor put ahead of older ones.
		 */
		@Override
		public synchronized void setInstanceStatus(InstanceStatus status) {
			if (!activated) {
				statusBacklogs.add(status);
			} else {
				super.setInstanceStatus(status);
			}
		}
		
		/**
		 * Calling it again does nothing. The replay goes through super because calling the
		 * overridden method would append each status back to the backlog while activated is still
		 * false.
		 */
		public synchronized void activate() {
			if (!activated) {
				for (InstanceStatus status : statusBacklogs) {
					super.setInstanceStatus(status);
				}
				statusBacklogs.clear();
				activated = true;
			}
		}
		
	}
	
}
