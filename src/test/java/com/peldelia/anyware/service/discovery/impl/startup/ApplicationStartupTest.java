/*
 * Boots the server in this JVM through its main method, with self-registration and registry fetch
 * switched off, and checks the banner's version line, the pid file and which
 * ApplicationInfoManager the context holds. It then checks that closing the context ends the
 * renewal-threshold thread that startup created. A context initializer named on the command line
 * stores the context in a static field so the test can reach it and close it afterwards.
 */
package com.peldelia.anyware.service.discovery.impl.startup;

import static org.assertj.core.api.Assertions.assertThat;

import com.netflix.appinfo.ApplicationInfoManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.boot.ApplicationPid;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the server through {@link ApplicationStartup#main(String[])}, as a user does.
 */
public class ApplicationStartupTest {

	/**
	 * Static because Spring creates ContextCapture from its class name, so the initializer has no
	 * reference to the test instance.
	 */
	private static ConfigurableApplicationContext context;

	@Rule
	public OutputCapture output = new OutputCapture();

	@Test
	public void startsWithoutSelfRegistrationAndStopsRenewalThreadOnClose() throws Exception {
		File pidFile = new File("target/test-application.pid");
		// Deleting first means the later read sees only what this run wrote.
		pidFile.delete();
		// Threads with that name that already exist are recorded here and subtracted later, so
		// only threads started by this run are counted.
		Set<Thread> renewalThreads = renewalThreads();
		ApplicationStartup.main(new String[] { "--server.port=0", "--spring.pid.file=" + pidFile,
				"--eureka.client.register-with-eureka=false", "--eureka.client.fetch-registry=false",
				"--eureka.server.renewal-threshold-update-interval-ms=100",
				"--context.initializer.classes=" + ContextCapture.class.getName() });
		String separator = System.getProperty("line.separator");
		// a plain class folder has no manifest, so the version reads null
		assertThat(output.toString())
				.contains(separator + separator + "        :: service-discovery ::        (vnull)" + separator);
		// main runs in this process, so the pid in the file must equal this JVM's pid.
		assertThat(new String(Files.readAllBytes(pidFile.toPath()))).isEqualTo(new ApplicationPid().toString());
		// without self-registration the configuration is off and the default manager stands
		assertThat(context.getBean(ApplicationInfoManager.class).getClass().getEnclosingClass())
				.isNotEqualTo(DelayRegisterSelfConfiguration.class);

		Set<Thread> started = renewalThreads();
		started.removeAll(renewalThreads);
		assertThat(started).hasSize(1);
		context.close();
		// Each thread gets up to five seconds to finish after the close. A thread still alive
		// after that fails the test.
		for (Thread thread : started) {
			thread.join(5000);
			assertThat(thread.isAlive()).isFalse();
		}
	}

	private static Set<Thread> renewalThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches the exact thread name, so threads with other names are ignored.
			if (thread.getName().equals("UpdateRenewalThreshold-Thread")) {
				threads.add(thread);
			}
		}
		return threads;
	}

	/**
	 * Keeps the last context initialized, the main one, so the test can close it.
	 */
	public static class ContextCapture implements ApplicationContextInitializer<ConfigurableApplicationContext> {

		@Override
		public void initialize(ConfigurableApplicationContext applicationContext) {
			context = applicationContext;
		}

	}

}
