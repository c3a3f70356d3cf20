/*
 * Starts the full server on a random port and drives its Eureka REST endpoints with hand-built
 * JSON. It checks that the context's ApplicationInfoManager comes from
 * DelayRegisterSelfConfiguration and reads UP. It tests the holding and replay of status changes
 * directly, with mocked refresh events, and reads the registry's renewal counts after a short
 * lease has lapsed. The register helper posts a minimal instance document and returns only the
 * HTTP status.
 */
package com.peldelia.anyware.service.discovery.impl.startup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.ApplicationInfoManager.StatusChangeListener;
import com.netflix.appinfo.EurekaInstanceConfig;
import com.netflix.appinfo.InstanceInfo.InstanceStatus;
import com.netflix.discovery.StatusChangeEvent;
import com.netflix.eureka.registry.AbstractInstanceRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Runs the whole server on a random port. The server's embedded client fetches nothing, so only
 * {@link UpdateRenewalThresholdComponent} sets the renewal counts.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
		"eureka.client.fetch-registry=false", "eureka.server.renewal-threshold-update-interval-ms=100" })
public class DiscoveryServerTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private ApplicationInfoManager manager;
	@Autowired
	private EurekaInstanceConfig instanceConfig;
	@Autowired
	private AbstractInstanceRegistry registry;

	@Test
	public void registersListsAndCancelsInstances() {
		assertThat(register("SHOP", "shop-1", "localhost", 90)).isEqualTo(HttpStatus.NO_CONTENT);
		assertThat(register("SHOP", "shop-2", "localhost", 90)).isEqualTo(HttpStatus.NO_CONTENT);
		assertThat(rest.getForObject("/eureka/apps", String.class)).contains("shop-1", "shop-2");

		rest.delete("/eureka/apps/SHOP/shop-1");
		assertThat(rest.getForObject("/eureka/apps/SHOP", String.class)).contains("shop-2").doesNotContain("shop-1");
		rest.delete("/eureka/apps/SHOP/shop-2");

		// This call differs from the accepted ones only in the missing hostName field, which turns
		// the answer into 400.
		assertThat(register("SHOP", "shop-3", null, 90)).isEqualTo(HttpStatus.BAD_REQUEST);
	}

	@Test
	public void ownManagerIsHeldBackUntilRefreshAndThenUp() {
		// The manager's class is declared inside DelayRegisterSelfConfiguration, so its enclosing
		// class shows where the bean came from.
		assertThat(manager.getClass().getEnclosingClass()).isEqualTo(DelayRegisterSelfConfiguration.class);
		assertThat(manager.getInfo().getStatus()).isEqualTo(InstanceStatus.UP);
	}

	@Test
	public void heldStatusesAreReplayedInOrderOnceOnMainContextRefresh() {
		// A configuration built outside Spring, so its held state is separate from the one in the
		// running context.
		DelayRegisterSelfConfiguration configuration = new DelayRegisterSelfConfiguration();
		ApplicationInfoManager held = configuration.eurekaApplicationInfoManager(instanceConfig);
		final List<InstanceStatus> published = new ArrayList<InstanceStatus>();
		held.registerStatusChangeListener(new StatusChangeListener() {

			@Override
			public String getId() {
				return "test";
			}

			@Override
			public void notify(StatusChangeEvent event) {
				published.add(event.getStatus());
			}

		});
		held.setInstanceStatus(InstanceStatus.DOWN);
		held.setInstanceStatus(InstanceStatus.UP);
		held.setInstanceStatus(InstanceStatus.DOWN);
		// The listener has seen none of the three changes yet, so they are being held.
		assertThat(published).isEmpty();

		// A context with the id "application:management" does not release the held changes.
		configuration.handleContextRefresh(refreshOf("application:management", held));
		assertThat(published).isEmpty();

		// The first "application" refresh replays all three changes in their original order. The
		// second adds nothing, so the replay happens once.
		configuration.handleContextRefresh(refreshOf("application", held));
		configuration.handleContextRefresh(refreshOf("application", held));
		assertThat(published).containsExactly(InstanceStatus.DOWN, InstanceStatus.UP, InstanceStatus.DOWN);
		// Once released, a status change is applied straight away.
		held.setInstanceStatus(InstanceStatus.UP);
		assertThat(held.getInfo().getStatus()).isEqualTo(InstanceStatus.UP);
	}

	@Test
	public void renewalCountsFollowLiveLeasesOnly() throws Exception {
		for (int i = 1; i <= 3; i++) {
			register("RENEWING", "live-" + i, "localhost", 90);
		}
		// This lease lasts one second, so it has lapsed before the sleep ends. The 100 ms update
		// interval from the class properties lets the threshold job run several times within the
		// sleep.
		register("RENEWING", "expiring", "localhost", 1);
		Thread.sleep(2000);
		// The expected value counts two renewals per minute for each of the three live leases, 3 ×
		// 2 = 6, and leaves out the lapsed one.
		assertThat(ReflectionTestUtils.getField(registry, "expectedNumberOfRenewsPerMin")).isEqualTo(6);
		assertThat(registry.getNumOfRenewsPerMinThreshold()).isEqualTo(5);
	}

	// Stubs only the context id and the manager lookup. The mock becomes the event's source.
	private ContextRefreshedEvent refreshOf(String id, ApplicationInfoManager held) {
		ApplicationContext context = mock(ApplicationContext.class);
		when(context.getId()).thenReturn(id);
		when(context.getBean(ApplicationInfoManager.class)).thenReturn(held);
		return new ContextRefreshedEvent(context);
	}

	private HttpStatus register(String app, String id, String hostName, int durationInSecs) {
		// A null hostName leaves the field out entirely rather than sending an empty value.
		String hostField = hostName == null ? "" : "\"hostName\":\"" + hostName + "\",";
		// The "@class" key names the data-center type that the server deserializes.
		String instance = "{\"instance\":{\"instanceId\":\"" + id + "\"," + hostField + "\"app\":\"" + app
				+ "\",\"ipAddr\":\"127.0.0.1\",\"status\":\"UP\",\"leaseInfo\":{\"durationInSecs\":" + durationInSecs
				+ "},\"dataCenterInfo\":{\"@class\":\"com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo\","
				+ "\"name\":\"MyOwn\"}}}";
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return rest.exchange("/eureka/apps/" + app, HttpMethod.POST, new HttpEntity<String>(instance, headers),
				String.class).getStatusCode();
	}

}
