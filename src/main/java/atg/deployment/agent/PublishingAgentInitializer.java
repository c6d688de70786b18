/*
 * Makes sure live/config and staging/config exist under PublishingAgent/deploymentconfig. The base
 * path is the data directory, or its servers/<name> subfolder when atg.dynamo.server.name is set.
 */
package atg.deployment.agent;

import atg.applauncher.initializer.Initializer;
import atg.nucleus.DynamoEnv;

import java.io.File;

public class PublishingAgentInitializer implements Initializer {
	public static String CLASS_VERSION = "$Id: //product/PublishingAgent/version/10.0.3/agent/base/classes.jar/atg/deployment/agent/PublishingAgentInitializer.java#2 $$Change: 651448 $";

	public void initialize() {
		File dataDir = DynamoEnv.getDataDir();
		String servername = DynamoEnv.getProperty("atg.dynamo.server.name");
		if (servername != null)
			servername = dataDir.getAbsolutePath() + File.separator + "servers" + File.separator + servername;
		else
			servername = dataDir.getAbsolutePath();
		
		// The folder name is deploymentconfig, not the deployedconfig that
		// DeployedConfigPublishingAgentInitializer uses, so each class builds its own tree.
		String deploymentconfig = servername + File.separator + "PublishingAgent" + File.separator + "deploymentconfig";
		
		File live = new File(deploymentconfig + File.separator + "live" + File.separator + "config");
		File staging = new File(deploymentconfig + File.separator + "staging" + File.separator + "config");
		// Existing directories are left alone, and mkdirs creates any missing parents.
		if (!live.exists()) live.mkdirs();
		if (!staging.exists()) staging.mkdirs();
	}
}
