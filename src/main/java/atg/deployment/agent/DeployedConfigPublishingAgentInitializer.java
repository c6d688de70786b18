/*
 * Creates the live and staging config directories under PublishingAgent/deployedconfig when the
 * application launcher runs this initializer. The base path is the Dynamo data directory, or its
 * servers/<name> subdirectory when atg.dynamo.server.name is set.
 */
package atg.deployment.agent;

import atg.applauncher.initializer.Initializer;
import atg.nucleus.DynamoEnv;

import java.io.File;

public class DeployedConfigPublishingAgentInitializer implements Initializer {
	public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/DeployedConfigPublishingAgentInitializer.java#2 $$Change: 651448 $";

	public void initialize() {
		File dataDir = DynamoEnv.getDataDir();
		String servername = DynamoEnv.getProperty("atg.dynamo.server.name");
		if (servername != null) {
			// For example, server name s1 with data dir /data gives /data/servers/s1 as the base.
			servername = dataDir.getAbsolutePath() + File.separator + "servers" + File.separator + servername;
		} else {
			servername = dataDir.getAbsolutePath();
		}

		String deploymentconfig = servername + File.separator + "PublishingAgent" + File.separator + "deployedconfig";

		File live = new File(deploymentconfig + File.separator + "live" + File.separator + "config");
		File staging = new File(deploymentconfig + File.separator + "staging" + File.separator + "config");
		// mkdirs also creates any missing parents, so one call builds the whole path.
		if (!live.exists()) {
			live.mkdirs();
		}

		if (!staging.exists()) {
			staging.mkdirs();
		}
	}
}
